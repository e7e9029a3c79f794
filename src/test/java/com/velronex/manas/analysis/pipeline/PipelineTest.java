/*
 * Tests Pipeline with Tag processors that each append their own simple class name to every
 * component and record their run in the shared list ran. One test builds the pipeline from class
 * names and the other from processor instances. Both then check the run order, the final
 * components and the history kept on the Pallet.
 */
package com.velronex.manas.analysis.pipeline;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PipelineTest {

  /**
   * Static, so that processors created from bare class names can still report to the test. Because
   * it outlives each test, clear() empties it before every one.
   */
  static final List<String> ran = new ArrayList<String>();

  /** Appends its name to every component. */
  public static class Tag implements Processor {
    public void proccess(Pallet pallet) {
      ran.add(getName());
      List<String> out = new ArrayList<String>();
      for (Object c : pallet.getComponents()) {
        out.add(c + "+" + getName());
      }
      pallet.setComponents(out);
    }

    public String getName() {
      // Uses the runtime class, so Second and Empty report their own names without overriding this
      // method.
      return getClass().getSimpleName();
    }
  }

  public static class Second extends Tag {
  }

  /** Leaves no components. */
  public static class Empty extends Tag {
    public void proccess(Pallet pallet) {
      ran.add(getName());
      // Leaves an empty list, after which the pipeline runs no further step.
      pallet.setComponents(Collections.emptyList());
    }
  }

  @Before
  public void clear() {
    ran.clear();
  }

  private static Pallet pallet() {
    Pallet pallet = new Pallet();
    pallet.setComponents(Arrays.asList("a"));
    return pallet;
  }

  @Test
  public void processorsNamedByClassRunInOrderAndHistoryGrowsPerStep() throws Exception {
    Pallet pallet = pallet();
    new Pipeline(Arrays.asList(Tag.class.getName(), Second.class.getName())).excecute(pallet);
    assertEquals(Arrays.asList("Tag", "Second"), ran);
    assertEquals(Arrays.asList("a+Tag+Second"), pallet.getComponents());
    // The history gets one entry per step, holding the components before that step, so the final
    // "a+Tag+Second" is not in it.
    assertEquals("[[a], [a+Tag]]", pallet.getHistorical().toString());
  }

  @Test
  public void aListOfProcessorsStopsOnceTheComponentsAreEmpty() {
    Pallet pallet = pallet();
    new Pipeline(new LinkedList<Processor>(Arrays.asList(new Second(), new Empty(), new Tag()))).excecute(pallet);
    // Tag never ran because Empty left nothing. The two history entries are the states before
    // Second and before Empty.
    assertEquals(Arrays.asList("Second", "Empty"), ran);
    assertEquals(2, pallet.getHistorical().size());
  }
}
