/*
 * Keeps three parallel lists: messages, percentages and timestamps. init, each update overload and
 * done append one element to every list, so index i describes a single event. toString prints
 * every event in order, and getStatus renders only the latest one with a 25-cell bar. Only the
 * update overloads are synchronized; init, done and the readers are not.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.widgets.ProgressControllerInterface;

import java.util.ArrayList;

/**
 * Records each progress update with its percentage and a timestamp, for later printing.
 */
public class ProgressMonitor implements ProgressControllerInterface {
  
  private ArrayList<String> messages = new ArrayList<String>();
  private ArrayList<Integer> percentages = new ArrayList<Integer>();
  private ArrayList<String> timestamps = new ArrayList<String>();
  
  synchronized public void update(int percent) {
    this.percentages.add(percent);
    this.messages.add(null);
    // The %1$tT.%1$tL pattern formats the millisecond clock as hours:minutes:seconds.milliseconds.
    this.timestamps.add(String.format("%1$tT.%1$tL", System.currentTimeMillis()));
  }
  
  synchronized public void update(int percent, String message) {
    this.percentages.add(percent);
    this.messages.add(message);
    this.timestamps.add(String.format("%1$tT.%1$tL", System.currentTimeMillis()));
  }
  
  /**
   * A message-only update repeats the last percentage, or uses 0 when nothing has been recorded
   * yet, so the three lists stay the same length.
   */
  synchronized public void update(String message) {
    if (this.percentages.size() > 0) {
      this.percentages.add(this.percentages.get(this.percentages.size()-1));
    } else {
      this.percentages.add(0);
    }
    this.messages.add(message);
    this.timestamps.add(String.format("%1$tT.%1$tL", System.currentTimeMillis()));
  }
  
  public void done() {
    this.percentages.add(100);
    this.messages.add("done");
    this.timestamps.add(String.format("%1$tT.%1$tL", System.currentTimeMillis()));
  }

  @Override
  public void init(String title, String message) {
    this.messages.add("Progress for " + title + ":" + message);
    this.percentages.add(0);
    this.timestamps.add(String.format("%1$tT.%1$tL", System.currentTimeMillis()));
    
  }

  /**
   * Always reports not cancelled.
   */
  public boolean isCanceled() {
    return false;
  }
  
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    for(int i = 0; i < this.percentages.size(); i++) {
      result.append(this.timestamps.get(i) + ":");
      result.append(this.percentages.get(i) + "% : ");
      result.append(this.messages.get(i) + "\n");
    }
    return result.toString();
  }
  
  public String getStatus() {
    if(this.percentages.size() > 0) {
      StringBuilder result = new StringBuilder();
      int index = this.percentages.size()-1;
      int percent = this.percentages.get(index);
      result.append("Progress " + percent + "% [");
      // Each of the 25 cells stands for 4 percent. Cell i gets '*' when the percent is below 4*i
      // and a space otherwise. For example, 50 gives 13 spaces (i = 0 to 12) followed by 12 stars.
      for(int i = 0; i < 25; i++) {
        // A percent outside 0 to 100 fills the bar with an alternating "-|" pattern instead.
        if(percent < 0 || percent > 100) {
          //indeterminate
          if(i % 2 == 0) {
            result.append("-");
          } else {
            result.append("|");
          }
        } else {
          if(percent < i << 2) {
            result.append("*");
          } else {
            result.append(" ");
          }
        }
      }
      result.append("]\n");
      result.append(this.messages.get(index) + "\n");
      result.append("Reported at: " + this.timestamps.get(index) + "\n");
      return result.toString();
    }
    // Returned when no event has been recorded yet.
    return "No Status Yet";
  }
  
  public void printStatus() {
    System.out.println(this.getStatus());
  }
  
  public void print() {
    System.out.println(this.toString());
  }
}
