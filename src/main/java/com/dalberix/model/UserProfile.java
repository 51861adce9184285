/*
 * Holds a user profile with defaults (weight 60, height 172, gender Male, unit indexes 0) and
 * writes it to and reads it from a JSON string. Static helpers map unit names to indexes and back
 * and convert Celsius to Fahrenheit. getUserJson and getUserFromJson share key names, including
 * the spelling gendar, so they must change together. getUserFromJson requires every key
 * getUserJson writes except unit.
 */
package com.dalberix.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    private String username;
    private String userid;
    private double weight =60;
    private int height=172;
    /**
     * The static helpers below map these indexes: height 0 is cm and 1 is ft, weight 0 is kg, 1 is
     * lb and 2 is stlb, and temperature 0 is c and 1 is f.
     */
    private int h_unit=0;
    private int w_unit=0;
    private int t_unit=0;
    private String gender="Male";
    private long birthday=0;
    private String  useravart;
    private int height_ft=3;
    private int height_in=0;
    private int stvalue=0;
    private double lbvalue=0;


    /**
     * @return the useravart
     */
    public String getUseravart() {
        return useravart;
    }

    /**
     * @param useravart the useravart to set
     */
    public void setUseravart(String useravart) {
        this.useravart = useravart;
    }

    /**
     * @return the birthday
     */

    public long getBirthday() {
        return birthday;
    }

    /**
     * @param birthday the birthday to set
     */
    public void setBirthday(long birthday) {
        this.birthday = birthday;

    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getH_unit() {
        return h_unit;
    }

    public void setH_unit(int h_unit) {
        this.h_unit = h_unit;
    }

    public int getW_unit() {
        return w_unit;
    }

    public void setW_unit(int w_unit) {
        this.w_unit = w_unit;
    }

    /**
     * @return the gender
     */
    public String getGender() {

        // Lowercase male or female is rewritten in the field itself, so reading the gender can
        // change stored state. Other spellings such as MALE pass through unchanged.
        if (gender.equals("male"))
            gender = "Male";
        else if (gender.equals("female"))
            gender = "Female";
        return gender;

    }

    /**
     * @param gender the gender to set
     */
    public void setGender(String gender) {
        // equals is called on the argument, so a null gender throws NullPointerException. Any
        // value other than exactly male or female is stored as given.
        if (gender.equals("male"))
            this.gender = "Male";
        else if (gender.equals("female"))
            this.gender = "Female";
        else
            this.gender = gender;

    }


    /**
     * @return the t_unit
     */
    public int getT_unit() {
        return t_unit;
    }

    /**
     * @param t_unit the t_unit to set
     */
    public void setT_unit(int t_unit) {
        this.t_unit = t_unit;
    }

    /**
     * Returns the JSON text, or null if any put throws a JSONException.
     */
    public String getUserJson() {
        String userinfo = null;
        JSONObject json = new JSONObject();
        try {
            json.put("username", getUsername());
            json.put("userid", getUserid());
            json.put("weight", getWeight());
            json.put("wunit", getW_unit());
            json.put("height", getHeight());
            json.put("hunit", getH_unit());
            json.put("gendar", getGender());
            json.put("birthday", getBirthday());
            json.put("tunit", getT_unit());
            json.put("height_ft", getHeight_ft());
            json.put("height_in", getHeight_in());
            json.put("stvalue", getStvalue());
            json.put("lbvalue", getLbvalue());
            // Shift binds tighter than &, which binds tighter than |. The packed int therefore
            // holds weight in bits 8-15, temperature in bits 4-7 and height in the low byte. For
            // example w=2, t=1, h=1 gives 0x200|0x10|0x1 = 0x211 = 529.
            int unit = (getW_unit() << 8) & 0xff00 | (getT_unit() << 4) & 0xff | (getH_unit()) & 0xff;
            json.put("unit", unit);

            userinfo = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userinfo;
    }

    /**
     * Bad JSON text or any missing key makes the whole result null rather than a partly filled
     * profile. The packed unit key is never read, and gender passes through setGender's
     * normalization.
     */
    public static UserProfile getUserFromJson(String json) {
        UserProfile um = new UserProfile();
        try {
            JSONObject userjson = new JSONObject(json);
            um.setH_unit(userjson.getInt("hunit"));
            um.setHeight(userjson.getInt("height"));
            um.setW_unit(userjson.getInt("wunit"));
            um.setWeight(userjson.getDouble("weight"));
            um.setGender(userjson.getString("gendar"));
            um.setUserid(userjson.getString("userid"));
            um.setBirthday(userjson.getLong("birthday"));
            um.setUsername(userjson.getString("username"));
            um.setT_unit(userjson.getInt("tunit"));
            um.setStvalue(userjson.getInt("stvalue"));
            um.setLbvalue(userjson.getDouble("lbvalue"));
            um.setHeight_ft(userjson.getInt("height_ft"));
            um.setHeight_in(userjson.getInt("height_in"));

        } catch (JSONException e) {
            e.printStackTrace();
            um = null;
        }
        return um;
    }

    /**
     * Only the kg check trims its input, so " lb" with a space falls through to the default. Any
     * unrecognised name, such as stone, maps to 1, and a null name throws NullPointerException.
     */
    public static int getWeightUnitIndex(String unit) {
        if (unit.trim().equalsIgnoreCase("kg"))
            return 0;
        if (unit.equalsIgnoreCase("lb"))
            return 1;
        if (unit.equalsIgnoreCase("stlb"))
            return 2;
        return 1;
    }

    /**
     * Unrecognised names default to 0, and only the cm check trims its input.
     */
    public static int getHeightUnitIndex(String unit) {
        if (unit.trim().equalsIgnoreCase("cm"))
            return 0;
        if (unit.equalsIgnoreCase("ft"))
            return 1;
        return 0;
    }

    /**
     * Unrecognised names default to 0, and only the c check trims its input.
     */
    public static int getTemperatureUnitIndex(String unit) {
        if (unit.trim().equalsIgnoreCase("c"))
            return 0;
        if (unit.equalsIgnoreCase("f"))
            return 1;
        return 0;
    }

    /**
     * Any index outside 0 to 2 returns null, so callers must handle a null unit name.
     */
    public static String getWeightUnitString(int unit) {
        if (unit == 0)
            return "kg";
        if (unit == 1)
            return "lb";
        if (unit == 2)
            return "stlb";
        return null;
    }

    /**
     * Any index other than 0 or 1 returns null.
     */
    public static String getHeightUnitString(int unit) {
        if (unit == 0)
            return "cm";
        if (unit == 1)
            return "ft";
        return null;
    }

    /**
     * The multiplication runs first in double arithmetic, so nothing truncates: 100 gives
     * 100*9/5+32 = 212.
     */
    public static double tempC2F(double temperature) {
        return temperature * 9 / 5 + 32;
    }

    public int getHeight_ft() {
        return height_ft;
    }

    public void setHeight_ft(int height_ft) {
        this.height_ft = height_ft;
    }

    public int getHeight_in() {
        return height_in;
    }

    public void setHeight_in(int height_in) {
        this.height_in = height_in;
    }

    public int getStvalue() {
        return stvalue;
    }

    public void setStvalue(int stvalue) {
        this.stvalue = stvalue;
    }

    public double getLbvalue() {
        return lbvalue;
    }

    public void setLbvalue(double lbvalue) {
        this.lbvalue = lbvalue;
    }

}
