package com.starmicronics.stario;

/**
 * A printer's model name and firmware version, filled by StarIOPort.readFirmwareInformation.
 */
class FirmwareInformation
{
  String modelName = "";
  String firmwareVersion = "";
  
  String getModelName()
  {
    return this.modelName;
  }
  
  String getFirmwareVersion()
  {
    return this.firmwareVersion;
  }
}
