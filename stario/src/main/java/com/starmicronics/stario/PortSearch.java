package com.starmicronics.stario;

import java.util.HashSet;
import java.util.Set;

/**
 * A search that runs on its own thread while isRunning() is true. Each port name reaches the
 * listener once, however often the search adds it.
 */
abstract class PortSearch
{
  private volatile boolean running;
  private final Set<String> reportedPortNames = new HashSet<String>();
  
  protected abstract void search(PortListener listener);
  
  protected boolean isRunning()
  {
    return this.running;
  }
  
  protected void addPortInfo(PortInfo portInfo, PortListener listener)
  {
    synchronized (this.reportedPortNames)
    {
      if (!this.reportedPortNames.add(portInfo.getPortName())) {
        return;
      }
    }
    listener.onPortFound(portInfo);
  }
  
  // Runs the search for at most the given time, then stops it and waits for it to end
  void searchFor(int millis, final PortListener listener)
  {
    this.running = true;
    Thread thread = new Thread()
    {
      @Override
      public void run()
      {
        PortSearch.this.search(listener);
      }
    };
    thread.start();
    try
    {
      thread.join(millis);
    }
    catch (InterruptedException e) {}
    this.running = false;
    try
    {
      thread.join();
    }
    catch (InterruptedException e) {}
  }
}
