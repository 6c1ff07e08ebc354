package com.starmicronics.stario;

/**
 * Told of each port a search finds, once per port name.
 */
interface PortListener
{
  void onPortFound(PortInfo portInfo);
}
