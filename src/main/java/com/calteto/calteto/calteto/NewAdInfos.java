/*
 * A Serializable holder whose public String fields carry one vehicle ad's details, such as maker,
 * model, plate, km, price, damages and last service, so the whole ad can be passed as one object.
 */
package com.calteto.calteto.calteto;

import java.io.Serializable;

public class NewAdInfos implements Serializable {
    public String vehicletype;
    public String makerid;
    public String model;
    public String fueltype;
    public String servicebook;
    public String plate;
    public String km;
    public String yyyy;
    public String mm;
    public String chassis;
    public String vatfree;
    public String price;
    public String note;
    public String damages;
    public String lastserviceyyyy;
    public String lastservicemm;
    public String lastservicekm;
    public String language;
}
