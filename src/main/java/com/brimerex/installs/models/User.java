/*
 * Models a user record with three object identifiers, the user type, a success flag with a
 * message, and an array of servicers. The role checks compare user_type against fixed uppercase
 * strings. INSTALLER and DISPATCHER both count as a service company, while TECH counts only as a
 * technician. toGson and fromGson convert the whole object to and from JSON with Gson, using the
 * field names as keys. The nested Servicer class supplies a display name for each servicer.
 */
package com.brimerex.installs.models;

import com.google.gson.Gson;

public class User {

    private String tech_obj_guid;
    private String usr_obj_guid;
    private String inst_obj_guid;

    private String message;
    private String user_type;
    private boolean success;
    private Servicer[] servicers;

    /**
     * The orgId parameter is stored in inst_obj_guid, and the arguments come in a different order
     * from the field declarations, so callers must follow this parameter list rather than the
     * field order.
     */
    public User(String usr_obj_guid, String user_type, String orgId, boolean success, String message, String tech_obj_guid, Servicer[] servicers) {
        this.usr_obj_guid = usr_obj_guid;
        this.user_type = user_type;
        this.inst_obj_guid = orgId;
        this.success = success;
        this.message = message;
        this.tech_obj_guid = tech_obj_guid;
        this.servicers = servicers;
    }

    public String getUsr_obj_guid() {
        return usr_obj_guid;
    }

    public void setUsr_obj_guid(String usr_obj_guid) {
        this.usr_obj_guid = usr_obj_guid;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Servicer[] getServicers() {
        return servicers;
    }

    public void setServicers(Servicer[] servicers) {
        this.servicers = servicers;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getInst_obj_guid() {
        return inst_obj_guid;
    }

    public void setInst_obj_guid(String inst_obj_guid) {
        this.inst_obj_guid = inst_obj_guid;
    }

    public String getTech_obj_guid() {
        return tech_obj_guid;
    }

    public void setTech_obj_guid(String tech_obj_guid) {
        this.tech_obj_guid = tech_obj_guid;
    }

    /**
     * @return true if the user type is a service company. Service company is eiher an Installer or Dispatcher
     */
    public boolean isServiceCompany(){
        // user_type must be non-null here, since equals is called on it; the match is exact and
        // case-sensitive, so a lowercase "installer" returns false.
        return user_type.equals("INSTALLER") || user_type.equals("DISPATCHER");
    }

    /**
     * @return true if the user type is an Installer Or false otherwise
     */
    public boolean isInstaller(){
        return user_type.equals("INSTALLER");
    }

    /**
     * @return true if the user type is a Dispatcher Or false otherwise
     */
    public boolean isDispatcher(){
        return user_type.equals("DISPATCHER");
    }

        /**
         * @return true if the user type is a TECH Or false otherwise
         */
    public boolean isTechnician(){
        return user_type.equals("TECH");
    }
    /**
     * @return A JSON of this object
     */
    public String toGson(){
        // Gson writes the private fields, including the servicers array and its elements, under
        // their declared names such as usr_obj_guid.
        return new Gson().toJson(this);
    }


    /**
     * Returns a Java object from the provided JSON String
     * @param json json object to parse
     */
    public static User fromGson(String json){
        // JSON keys must match the field names; any key absent from the JSON leaves its field at
        // the Java default, null for the strings and the array and false for success.
        return new Gson().fromJson(json, User.class);
    }

    public static final class Servicer {
        public String servicer_f_name;
        public String servicer_l_name;
        public String servicer_id;
        public String tech_obj_guid;

        /**
         * The first argument, servicer_g_id, is stored as tech_obj_guid rather than in a field of
         * its own.
         */
        public Servicer(String servicer_g_id,String servicer_id, String servicer_f_name,String servicer_l_name) {
            this.tech_obj_guid = servicer_g_id;
            this.servicer_id = servicer_id;
            this.servicer_f_name = servicer_f_name;
            this.servicer_l_name = servicer_l_name;
        }

        public String getFormattedName(){
            // Each name part passes through Utility.capitalizeFirstLetter, and the two parts are
            // joined by a single space.
            return Utility.capitalizeFirstLetter(servicer_f_name)+" "+Utility.capitalizeFirstLetter(servicer_l_name);
        }

        public String getServicer_f_name() {
            return servicer_f_name;
        }

        public void setServicer_f_name(String servicer_f_name) {
            this.servicer_f_name = servicer_f_name;
        }

        public String getServicer_id() {
            return servicer_id;
        }

        public void setServicer_id(String servicer_id) {
            this.servicer_id = servicer_id;
        }

        public String getServicer_l_name() {
            return servicer_l_name;
        }

        public void setServicer_l_name(String servicer_l_name) {
            this.servicer_l_name = servicer_l_name;
        }

        public String getTech_obj_guid() {
            return tech_obj_guid;
        }

        public void setTech_obj_guid(String tech_obj_guid) {
            this.tech_obj_guid = tech_obj_guid;
        }

        @Override
        public String toString() {
            // Any string conversion of a Servicer therefore yields the formatted name instead of
            // the default class-and-hash text.
            return getFormattedName();
        }
    }

}
