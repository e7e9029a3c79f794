package com.velronex.manas.analysis.semanticanalysis.entityextraction;

/**
 * A dictionary entry: its text, its type and its weight, 1 when the dictionary gives none.
 */
public class Entity {

  private String text;
  private String type;
  private double weight = 1;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public double getWeight() {
    return weight;
  }

  public void setWeight(double weight) {
    this.weight = weight;
  }
}
