package com.velronex.manas.analysis.pipeline;

import java.util.LinkedList;
import java.util.List;

/**
 * What a Pipeline carries from step to step: the current components, and the components as they
 * stood before each step.
 */
public class Pallet {

  private List<?> components;
  private LinkedList<List<?>> historical;

  public List<?> getComponents() {
    return components;
  }

  public void setComponents(List<?> components) {
    this.components = components;
  }

  public LinkedList<List<?>> getHistorical() {
    return historical;
  }

  public void setHistorical(LinkedList<List<?>> historical) {
    this.historical = historical;
  }
}
