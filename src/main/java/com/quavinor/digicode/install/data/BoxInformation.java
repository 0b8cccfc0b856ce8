/*
 * Holds the seven text values the app reads from a box's Device Information service or from a
 * saved copy of it, filled one setter at a time after the no-argument constructor. Nothing is
 * parsed or checked. Each getter returns exactly the string last set, or null if none was set.
 */
package com.quavinor.digicode.install.data;

/**
 * Device information read from the box's 180A service; each field stays null until it is read.
 */
public class BoxInformation {
    private String manufacturerName;
    private String modelNumber;
    private String hardwareRevision;
    private String firmwareRevision;
    private String softwareRevision;
    private String systemId;
    private String pnpId;

    /**
     * Starts empty; the tests build one this way and set all seven fields before saving it as an
     * offline box's information.
     */
    public BoxInformation() {
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getPnpId() {
        return pnpId;
    }

    public void setPnpId(String pnpId) {
        this.pnpId = pnpId;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, each in single quotes; a field never set prints
        // as 'null', so unread values stay visible in logs.
        return "BoxInformation{" +
                "manufacturerName='" + manufacturerName + '\'' +
                ", modelNumber='" + modelNumber + '\'' +
                ", hardwareRevision='" + hardwareRevision + '\'' +
                ", firmwareRevision='" + firmwareRevision + '\'' +
                ", softwareRevision='" + softwareRevision + '\'' +
                ", systemId='" + systemId + '\'' +
                ", pnpId='" + pnpId + '\'' +
                '}';
    }
}
