/*
 * Holds one task record in package-visible fields, with a getter and setter for each and no logic
 * beyond storing values. Every field is a string except the two ids, _id and _al_id. No
 * constructor takes the alarm time, so _altime stays null until setALtime is called.
 */
package com.bridarix.smartreminder;

public class LegacyTask {

    int _id;
    String _name;
    String _desc;
    String _type;
    String _status;
    String _dtime;
    String _altime;
    /**
     * Starts at -1 and keeps that value unless the six-argument constructor or setALid sets
     * another.
     */
    int _al_id = -1;

    // Empty constructor
    public LegacyTask() {

    }

    // constructor
    public LegacyTask(int id, String _name, String _desc, String _type, String _status) {
        // Leaves _dtime and _altime null and _al_id at -1.
        this._id = id;
        this._name = _name;
        this._desc = _desc;
        this._type = _type;
        this._status = _status;
    }

    // constructor
    public LegacyTask(String _name, String _desc, String _type, String _status, String _dtime) {
        // Leaves _id at 0, the int default, and _al_id at -1, since neither is passed.
        this._name = _name;
        this._desc = _desc;
        this._type = _type;
        this._status = _status;
        this._dtime = _dtime;
    }

    // constructor
    public LegacyTask(String _name, String _desc, String _type, String _status, String _dtime, int _al_id) {
        // Same as the five-argument form but also records the alarm id; _id still stays 0.
        this._name = _name;
        this._desc = _desc;
        this._type = _type;
        this._status = _status;
        this._dtime = _dtime;
        this._al_id = _al_id;
    }

    // getting ID
    public int getID() {
        return this._id;
    }

    // setting id
    public void setID(int id) {
        this._id = id;
    }

    // getting name
    public String getName() {
        return this._name;
    }

    // setting name
    public void setName(String name) {
        this._name = name;
    }

    // getting desc
    public String getDesc() {
        return this._desc;
    }

    // setting desc
    public void setDesc(String desc) {
        this._desc = desc;
    }

    // getting type
    public String getType() {
        return this._type;
    }

    // setting type
    public void setType(String type) {
        this._type = type;
    }

    // getting status
    public String getStatus() {
        return this._status;
    }

    // setting status
    public void setStatus(String status) {
        this._status = status;
    }

    // getting dtime
    public String getDtime() {
        return this._dtime;
    }

    // setting dtime
    public void setDtime(String dtime) {
        this._dtime = dtime;
    }

    // getting al_id
    public int getALid() {
        return this._al_id;
    }

    // setting al_id
    public void setALid(int al_id) {
        this._al_id = al_id;
    }

    // getting altime
    public String getALtime() {
        return this._altime;
    }

    // setting altime
    public void setALtime(String altime) {
        this._altime = altime;
    }
}
