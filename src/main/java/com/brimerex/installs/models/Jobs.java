/*
 * Models a job-list response that Gson reads and writes by field name, so each field name is also
 * its JSON key. A Job holds final order data (customer, appointment, SKUs, status, steps,
 * agreements, escalations), a few mutable flags and two in-memory lists of photo files. The
 * formatting methods turn raw strings into display text, and Appointment compares its MM-dd-yyyy
 * schedule date with the device clock. The create image methods decode image bytes, cap the longer
 * side at 1200 pixels, rotate if asked, write a JPEG to shared storage and append it to photos or
 * formphotos. The load methods rebuild those lists from disk by file-name prefix, and because Gson
 * skips the constructor, both kinds of method recreate a null list first.
 */
package com.brimerex.installs.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Response envelope: success and message describe the outcome and jobs holds the list. Only jobs
 * can be replaced after construction, through setJobs.
 */
public final class Jobs {
    public Job[] jobs;
    public final boolean success;
    public final String message;

    public Jobs(Job[] jobs, boolean success, String message) {
        this.jobs = jobs;
        this.success = success;
        this.message = message;
    }

    public Job[] getJobs() {
        return jobs;
    }

    public void setJobs(Job[] jobs) {
        this.jobs = jobs;
    }


    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Serializes this envelope and every nested Job through Gson reflection, so the keys are the
     * field names as written, such as job_number.
     */
    public String toGson() {
        return new Gson().toJson(this);
    }

    /**
     * Inverse of toGson. Missing keys leave fields at null, false or zero, and neither this class
     * nor Job has a no-argument constructor, so Gson builds these objects without running their
     * constructors.
     */
    public static Jobs fromGson(String json) {
        return new Gson().fromJson(json, Jobs.class);
    }

    /**
     * One installation job. Identity and order data are final and are set once, by the constructor
     * or by Gson. customer_signoff, is_updateable, statusNotes and the two photo lists can change
     * afterwards, and compareTo orders jobs by number.
     */
    public final static class Job implements Comparable<Job> {
        /**
         * Must be an integer string for compareTo to work, and it is also embedded in every photo
         * file name this class creates or loads.
         */
        public final String job_number;
        public final String ord_obj_guid;
        public final  String client_order_id;
        public final Customer customer;
        public final Appointment appointment;
        public final Sku[] skus;
        public final Status status;
        public final HashMap[] instructions;
        public final HashMap<String, String>[] forms;
        public final String additional_instructions;
        public final String client_id;
        public final String client_name;
        /**
         * Not set by the constructor, so it holds whatever Gson read or a caller assigned, and is
         * null otherwise.
         */
        public HashMap<String, String> statusNotes;
        public final String store_id;
        public final String store_address1;
        public final String store_address2;
        public final String store_city;
        public final String store_state;
        public final String store_zip;
        public final String campaign_id;
        public final String campaign_name;
        public final String tech_first_name;
        public final String tech_last_name;
        public final String tech_id;
        public final String[] categories;
        public final Escalation[] escalations;
        public final String campaign_language;
        public final Steps steps;
        public final Agreement[] agreement;
        public Boolean customer_signoff;
        /**
         * Private, but Gson still reads and writes it, because Gson maps private fields too.
         */
        private Boolean is_updateable;
        /**
         * Files for job photos, filled by createImageFile, createImageFileOnsite and
         * loadPhotosFromDirectory.
         */
        public List<File> photos;
        /**
         * Files for form photos, filled by createformImageFile and loadformPhotosFromDirectory.
         */
        public List<File> formphotos;

        public Job(String job_number, String ord_obj_guid, String client_order_id, Customer customer, Appointment appointment, Sku[] skus, Status status, HashMap[] instructions, String additional_instructions, String client_id, String client_name, String store_id, String store_address1, String store_address2, String store_city, String store_state, String store_zip, String campaign_id, String campaign_name, String tech_first_name, String tech_last_name, String tech_id, String[] categories, Escalation[] escalations, String campaign_language, Steps steps, Agreement[] agreement, Boolean customer_signoff,Boolean is_updateable,HashMap<String, String>[] forms) {
            this.job_number = job_number;
            this.ord_obj_guid = ord_obj_guid;
            this.client_order_id = client_order_id;
            this.customer = customer;
            this.appointment = appointment;
            this.skus = skus;
            this.status = status;
            this.instructions = instructions;
            this.additional_instructions = additional_instructions;
            this.client_id = client_id;
            this.client_name = client_name;
            this.store_id = store_id;
            this.store_address1 = store_address1;
            this.store_address2 = store_address2;
            this.store_city = store_city;
            this.store_state = store_state;
            this.store_zip = store_zip;
            this.campaign_id = campaign_id;
            this.campaign_name = campaign_name;
            this.tech_first_name = tech_first_name;
            this.tech_last_name = tech_last_name;
            this.tech_id = tech_id;
            this.categories = categories;
            this.escalations = escalations;
            this.campaign_language = campaign_language;
            this.steps = steps;
            this.agreement = agreement;
            this.customer_signoff = customer_signoff;
            this.is_updateable = is_updateable;
            this.forms = forms;
            // Starts both lists empty so that the add calls work. A Job made by Gson skips this
            // step and has null lists unless the JSON carries them.
            photos = new ArrayList<>();
            formphotos = new ArrayList<>();
        }

        public HashMap<String, String>[] getForms() {
            return forms;
        }

        public String getAdditional_instructions() {
            return additional_instructions;
        }

        public Appointment getAppointment() {
            return appointment;
        }

        public String getCampaign_id() {
            return campaign_id;
        }

        public String getCampaign_language() {
            return campaign_language;
        }

        public String getCampaign_name() {
            return campaign_name;
        }

        public String[] getCategories() {
            return categories;
        }

        public Escalation[] getEscalations() {
            return escalations;
        }

        public String getClient_id() {
            return client_id;
        }

        public String getClient_name() {
            return client_name;
        }

        /**
         * Passes client_name through Utility.toTitleCase for display and leaves the stored value
         * unchanged.
         */
        public String getFormattedClientName() {
            return Utility.toTitleCase(client_name);
        }

        public String getClient_order_id() {
            return client_order_id;
        }

        public Customer getCustomer() {
            return customer;
        }

        public HashMap[] getInstructions() {
            return instructions;
        }

        public String getJob_number() {
            return job_number;
        }

        public String getOrd_obj_guid() {
            return ord_obj_guid;
        }

        public Sku[] getSkus() {
            return skus;
        }

        /**
         * Joins the SKU names with newlines, and the final trim drops the trailing newline. An
         * empty skus array gives an empty string, and skus must be non-null.
         */
        public String getFormattedSkus()
        {
            StringBuilder formattedSkus = new StringBuilder();
            Sku[] skus = getSkus();
            for (Sku sku : skus) {
                formattedSkus.append(sku.getName()).append("\n");
            }
            return formattedSkus.toString().trim();
        }

        public Status getStatus() {
            return status;
        }

        public String getStore_id() {
            return store_id;
        }

        public String getStore_zip() {
            return store_zip;
        }

        public String getStore_address1() {
            return store_address1;
        }

        public String getStore_address2() {
            return store_address2;
        }

        public String getStore_city() {
            return store_city;
        }

        public String getStore_state() {
            return store_state;
        }

        public String getTech_first_name() {
            return tech_first_name;
        }

        public String getTech_id() {
            return tech_id;
        }

        public String getTech_last_name() {
            return tech_last_name;
        }

        public Steps getSteps() {
            return steps;
        }

        /**
         * Runs each name part through Utility.capitalizeFirstLetter and joins the two with a
         * single space.
         */
        public String getTech() {
            return Utility.capitalizeFirstLetter(tech_first_name) + " " + Utility.capitalizeFirstLetter(tech_last_name);
        }

        public List<File> getPhotos() {
            return photos;
        }

        public List<File> getFormPhotos() {
            return formphotos;
        }

        /**
         * Orders jobs numerically by job_number, so "9" sorts before "10", which plain string
         * comparison would reverse. Both numbers must parse as an int, or NumberFormatException is
         * thrown.
         */
        @Override
        public int compareTo(Job job) {
            return Integer.parseInt(getJob_number()) - Integer.parseInt(job.getJob_number());
        }

        /**
         * Serializes only this job, with the same field-name keys as Jobs.toGson.
         */
        public String toGson() {
            return new Gson().toJson(this);
        }

        /**
         * Builds a Job without running its constructor, so photos and formphotos stay null unless
         * they appear in the JSON. The image and load methods below recreate them when needed.
         */
        public static Job fromGson(String json) {
            return new Gson().fromJson(json, Job.class);
        }

        /**
         * Builds the store address with each address line on its own line, then city, state and
         * zip on the last line. A part counts as absent when it is null or is the text "null" in
         * any case with any surrounding spaces, such as " NULL ". With only store_state "IL" and
         * store_zip "62701" set, the result is "IL 62701". If the zip is absent, "IL " keeps its
         * trailing space because nothing is trimmed.
         */
        public String getFormattedStoreAddress() {
            String storeAddress = "";
            String part;

            // Each separator is added only when its own part is present
            part = ((store_address1 == null || store_address1.trim().toLowerCase().equals("null")) ? "" : Utility.toTitleCase(store_address1));
            storeAddress += part + (part.equals("") ? "" : "\n");
            part = ((store_address2 == null || store_address2.trim().toLowerCase().equals("null")) ? "" : Utility.toTitleCase(store_address2));
            storeAddress += part + (part.equals("") ? "" : "\n");
            part = ((store_city == null || store_city.trim().toLowerCase().equals("null")) ? "" : Utility.toTitleCase(store_city));
            storeAddress += part + (part.equals("") ? "" : ", ");
            // The state is kept exactly as given, while the other text parts go through
            // toTitleCase.
            part = ((store_state == null || store_state.trim().toLowerCase().equals("null")) ? "" : store_state);
            storeAddress += part + (part.equals("") ? "" : " ");
            storeAddress += ((store_zip == null || store_zip.trim().toLowerCase().equals("null")) ? "" : store_zip);

            return storeAddress;
        }

        /**
         * Appends each agreement's formatted text with no separator between agreements. agreement
         * must be non-null, and an empty array gives an empty string.
         */
        public String getFormattedAgreements() {
            StringBuilder formattedAgreement = new StringBuilder();
            Agreement[] agreements = this.agreement;
            for (Agreement agreement : agreements) {
                formattedAgreement.append(agreement.getFormattedAgreement());
            }
            return formattedAgreement.toString();
        }

        public  Boolean getCustomer_signoff() {
            return customer_signoff;
        }

        public void setCustomer_signoff(Boolean customer_signoff)
        {
            this.customer_signoff = customer_signoff;
        }

        public  Boolean getIs_updateable() {
            return is_updateable;
        }

        public void setIs_updateable(Boolean is_updateable)
        {
            this.is_updateable = is_updateable;
        }

        /**
         * One line item of the job; getFormattedSkus reads only its name.
         */
        public final static class Sku {
            public final String job_sku;
            public final String name;
            public final String client_sku;
            public Sku(String job_sku, String name, String client_sku) {
                this.job_sku = job_sku;
                this.name = name;
                this.client_sku = client_sku;
            }

            public String getClient_sku() {
                return client_sku;
            }

            public String getJob_sku() {
                return job_sku;
            }

            public String getName() {
                return name;
            }
        }

        /**
         * Processing state of the job. isOffline is its only mutable field.
         */
        public final static class Status {
            public final String status_name;
            public final String comment_name;
            public final String ord_proc_state_guid;
            public boolean isOffline;
            public Status(String status_name, String comment_name, String ord_proc_state_guid, boolean isOffline) {
                this.status_name = status_name;
                this.comment_name = comment_name;
                this.ord_proc_state_guid = ord_proc_state_guid;
                this.isOffline = isOffline;
            }

            public String getComment_name() {
                return comment_name;
            }

            public String getOrd_proc_state_guid() {
                return ord_proc_state_guid;
            }

            public String getStatus_name() {
                return status_name;
            }

            public boolean getIsOffline() {
                return isOffline;
            }
            /**
             * The Boolean argument is unboxed on assignment, so passing null throws a
             * NullPointerException.
             */
            public void setIsOffline(Boolean isOffline) {
                this.isOffline = isOffline;
            }

        }

        public static final class Category
        {

        }


        /**
         * Schedule date as MM-dd-yyyy text plus a time-window string. Each date check parses
         * schedule_date again and compares it with the device's current date.
         */
        public final static class Appointment {
            public final String schedule_date;
            public String window;
            /**
             * Starts out equal to window. Both fields are public and non-final, so either can be
             * changed on its own, and the ToDisplay methods read this one.
             */
            public String window_todisplay;
            public final String eta;

            public Appointment(String schedule_date, String window, String eta) {
                this.schedule_date = schedule_date;
                this.window = window;
                this.window_todisplay = window;
                this.eta = eta;
            }

            public String getEta() {
                return eta;
            }

            public String getSchedule_date() {
                return schedule_date;
            }

            /**
             * True when the schedule date is any day before today. The parsed date sits at
             * midnight and the cutoff is just before today's midnight, so yesterday's date counts
             * as past due and today's does not.
             */
            public boolean isPastDue() {
                Calendar appointmentDate = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
                try {
                    appointmentDate.setTime(sdf.parse(schedule_date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar currentDate = Calendar.getInstance();
                Calendar to_cal = Calendar.getInstance();
                // Today at 00:00 minus one minute gives yesterday at 23:59. set leaves the seconds
                // and milliseconds of now in place, which does not matter against a midnight date.
                to_cal.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), 0, 0);
                to_cal.add(Calendar.MINUTE,-1);
                if(appointmentDate.before(to_cal)) {
                    return true;
                }
                return false;
            }

            public boolean isToday() {
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
                // Despite its name, this holds today's date as text, not the appointment's date.
                String appointmentDate = sdf.format(Calendar.getInstance().getTime());
                Calendar scheduledDate = Calendar.getInstance();
                try {
                    scheduledDate.setTime(sdf.parse(this.getSchedule_date()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Parsing and then reformatting normalizes the stored text, so a date written
                // without leading zeros still matches its zero-padded form, and time of day plays
                // no part.
                if (appointmentDate.equals(sdf.format(scheduledDate.getTime()))) {
                    return true;
                }
                return false;
            }

            /**
             * True when the schedule date is tomorrow or later. The cutoff is built as in
             * isPastDue but one day ahead, landing on today at 23:59, so tomorrow's midnight is
             * after it and today's is not.
             */
            public boolean isTomorrowOrFuture() {
                Calendar appointmentDate = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
                try {
                    appointmentDate.setTime(sdf.parse(this.schedule_date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar currentDate = Calendar.getInstance();
                currentDate.add(Calendar.DATE, 1);
                Calendar to_cal = Calendar.getInstance();
                to_cal.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH), 0, 0);
                to_cal.add(Calendar.MINUTE,-1);
                if (appointmentDate.after(to_cal)) {
                    return true;
                }
                return false;
            }

            public String getWindow() {
                return this.window;
            }

            public String getWindow_display() {
                return this.window_todisplay;

            }

            /**
             * window needs at least six whitespace-separated tokens: the start time at index 1
             * with its AM/PM at index 2, and the end time at index 4 with its marker at index 5.
             * Tokens 0 and 3 are ignored, and fewer tokens throw ArrayIndexOutOfBoundsException.
             * Only the first two colon-separated parts of a time are kept, so "x 08:00:00 AM x
             * 12:00:00 PM" gives "08:00 AM".
             */
            public String getWindowStart() {
                String[] window = getWindow().split("\\s+");
                String[] starttime = window[1].split(":");

                return starttime[0] + ":" + starttime[1] + " " + window[2];
            }

            /**
             * Uses the same layout as getWindowStart; the example window above gives "12:00 PM".
             */
            public String getWindowEnd() {
                String[] window = getWindow().split("\\s+");
                String[] endtime = window[4].split(":");

                return endtime[0] + ":" + endtime[1] + " " + window[5];
            }


            /**
             * Joins both ends, giving "08:00 AM - 12:00 PM" for the example window above.
             */
            public String getFormattedWindow() {
                return getWindowStart() + " - " + getWindowEnd();
            }

            /**
             * Parses exactly as getWindowStart does, but reads window_todisplay, which may differ
             * from window once either one is reassigned.
             */
            public String getWindowStartToDisplay() {
                Log.e("window_todisplay","window_todisplay"+window_todisplay);
                Log.e("window","window"+window);

                String[] window = window_todisplay.split("\\s+");
                String[] starttime = window[1].split(":");

                return starttime[0] + ":" + starttime[1] + " " + window[2];
            }

            /**
             * Parses exactly as getWindowEnd does, but from window_todisplay.
             */
            public String getWindowEndToDisplay() {
                String[] window = window_todisplay.split("\\s+");
                String[] endtime = window[4].split(":");

                return endtime[0] + ":" + endtime[1] + " " + window[5];
            }

            public String getFormattedWindowToDisplay() {
                return getWindowStartToDisplay() + " - " + getWindowEndToDisplay();
            }



            public final static class Eta {

            }
        }

        /**
         * Customer contact data, fixed after creation. The formatting methods build display text
         * from it.
         */
        public final static class Customer {
            public final String first_name;
            public final String last_name;
            public final PhoneNumber[] phone_numbers;
            public final String email;
            public final String address1;
            public final String address2;
            public final String city;
            public final String state;
            public final String zip;

            public Customer(String first_name, String last_name, PhoneNumber[] phone_numbers, String email, String address1, String address2, String city, String state, String zip) {
                this.first_name = first_name;
                this.last_name = last_name;
                this.phone_numbers = phone_numbers;
                this.email = email;
                this.address1 = address1;
                this.address2 = address2;
                this.city = city;
                this.state = state;
                this.zip = zip;
            }

            public String getAddress1() {
                return address1;
            }

            public String getAddress2() {
                return address2;
            }

            public String getCity() {
                return city;
            }

            public String getEmail() {
                return email;
            }

            public String getFirst_name() {
                return first_name;
            }

            public String getLast_name() {
                return last_name;
            }

            public String getState() {
                return state;
            }

            public String getZip() {
                return zip;
            }

            public PhoneNumber[] getPhone_numbers() {
                return phone_numbers;
            }

            /**
             * Runs each name part through Utility.capitalizeFirstLetter and joins them with one
             * space.
             */
            public String getFormattedName() {
                return Utility.capitalizeFirstLetter(first_name) + " " + Utility.capitalizeFirstLetter(last_name);
            }

            /**
             * Produces one of two shapes. Without address2, address1 ends with a comma and a line
             * break before city, state and zip. With address2, it gets its own line in between.
             * The title-cased state is used as a key into Utility.STATES, and the looked-up value
             * is printed instead of state itself.
             */
            public String getFormattedAddress() {
                if (address2 == null || address2.isEmpty()) {
                    return Utility.toTitleCase(address1) + ",\n" + Utility.toTitleCase(city) + ", " + Utility.STATES.get(Utility.toTitleCase(state)) + " " + zip;
                }
                return Utility.toTitleCase(address1) + ",\n" + Utility.toTitleCase(address2) + ",\n" + Utility.toTitleCase(city) + ", " + Utility.STATES.get(Utility.toTitleCase(state)) + " " + zip;
            }

            public final static class PhoneNumber {
                public final String phone_number;
                public final String phone_type;
                public final static String NO_PHONE_PROVIDED = "Not Provided";

                /**
                 * Package-private, so code outside this package cannot call this constructor
                 * directly.
                 */
                PhoneNumber(String phone_number, String phone_type) {
                    this.phone_number = phone_number;
                    this.phone_type = phone_type;
                }

                public String getPhone_number() {
                    return phone_number;
                }

                public String getPhone_type() {
                    return phone_type;
                }

                /**
                 * Formats a value of exactly ten characters, turning "5551234567" into "(555)
                 * 123-4567". Null, empty or any other length gives NO_PHONE_PROVIDED, and the
                 * characters are not checked to be digits.
                 */
                public String getFormattedPhone() {
                    if (phone_number == null) {
                        return NO_PHONE_PROVIDED;
                    } else if (!phone_number.isEmpty() && phone_number.length() == 10) {
                        return String.format("(%s) %s-%s", phone_number.substring(0, 3), phone_number.substring(3, 6), phone_number.substring(6, 10));
                    }

                    return NO_PHONE_PROVIDED;
                }

                /**
                 * Makes the formatted number, or the not-provided text, the string form of this
                 * object.
                 */
                @Override
                public String toString() {
                    return getFormattedPhone();
                }
            }
        }

       /**
        * Tracks the job's place in its workflow: the last completed step, the open step and the
        * next one. current_open_step, current_step_notes, current_step_status and
        * current_step_skippable are non-final, and only the first three have setters.
        */
       @SuppressWarnings("unused")
        public final static class Steps {
            private final LastCompletedStep last_completed_step;
            private String current_open_step;
            private final String next_step;
            private final  boolean enroute_complete;
            private String current_step_notes;
            private String current_step_status;
            private Boolean current_step_skippable;

            /**
             * Notes and status start as empty strings here. Objects from Gson skip this
             * constructor and hold whatever the JSON supplied, possibly null.
             */
            public Steps(LastCompletedStep last_completed_step, String current_open_step, Boolean current_step_skippable, String next_step,boolean enroute_complete) {
                this.last_completed_step = last_completed_step;
                this.current_open_step = current_open_step;
                this.next_step = next_step;
                this.current_step_notes = "";
                this.current_step_status = "";
                this.current_step_skippable = current_step_skippable;
                this.enroute_complete = enroute_complete;
            }

            /**
             * Unboxes current_step_skippable, so that field must be non-null or this throws a
             * NullPointerException.
             */
            public boolean getCurrentStepSkippable() {
                return this.current_step_skippable;
            }
            public boolean getEnroute_complete() {
                return enroute_complete;
            }
            public String getCurrent_step_status() {
                return current_step_status;
            }

            public void setCurrent_step_status(String current_step_status) {
                this.current_step_status = current_step_status;
            }

            public String getCurrent_step_notes() {
                return current_step_notes;
            }

            public void setCurrent_step_notes(String current_step_notes) {
                this.current_step_notes = current_step_notes;
            }

            public String getCurrent_open_step() {
                return current_open_step;
            }

            public void setCurrent_open_step(String current_open_step) {
                this.current_open_step = current_open_step;
            }
            public LastCompletedStep getLast_completed_step() {
                return last_completed_step;
            }

            public String getNext_step() {
                return next_step;
            }

            /**
             * The step that finished last, with its status reason and exception text, all fixed at
             * creation.
             */
            public static final class LastCompletedStep {
                public final String step;
                public final String status_reason;
                public final String exception;

                public LastCompletedStep(String step, String status_reason, String exception) {
                    this.step = step;
                    this.status_reason = status_reason;
                    this.exception = exception;
                }
                public String getException() {
                    return this.exception;
                }
                public String getStatus_reason() {
                    return this.status_reason;
                }
                public String getStep() {
                    return this.step;
                }

            }
        }

        /**
         * Read-only escalation entry tied to an order by ord_obj_guid.
         */
        public static final class Escalation {
            private final String ord_obj_guid;
            private final String ticket_number;
            private final String open_reason;
            private final String esc_note;

            public Escalation(String ord_obj_guid, String ticket_number, String open_reason, String esc_note) {
                this.ord_obj_guid = ord_obj_guid;
                this.ticket_number = ticket_number;
                this.open_reason = open_reason;
                this.esc_note = esc_note;
            }

            public String getEsc_note() {
                return esc_note;
            }

            public String getOpen_reason() {
                return open_reason;
            }

            public String getOrd_obj_guid() {
                return ord_obj_guid;
            }

            public String getTicket_number() {
                return ticket_number;
            }
        }
        /**
         * Agreement text in three parts: a title, a paragraph p and the items of an ordered list.
         */
        public static final class Agreement {
            private final String title;
            private final String p;
            private final String[] ordered_list;

            public Agreement(String title, String p, String[] ordered_list) {
                this.title = title;
                this.p = p;
                this.ordered_list = ordered_list;
            }

            public String[] getOrdered_list() {
                return ordered_list;
            }

            public String getP() {
                return this.p;
            }

            public String getTitle() {
                return this.title;
            }

            /**
             * Lays out the title, a blank line, p, a blank line, then the items numbered from 1
             * with blank lines between them. The trim drops the blank line after the last item, so
             * title "T", p "P" and items {"a","b"} give "T\n\nP\n\n1: a\n\n2: b". An empty list
             * leaves the text ending "P\n\n", and ordered_list must be non-null.
             */
            public String getFormattedAgreement() {
                StringBuilder formattedAgreement = new StringBuilder();

                formattedAgreement.append(this.title + "\n\n");
                formattedAgreement.append(this.p + "\n\n");
                StringBuilder orderedList = new StringBuilder();

                for (int i = 0; i < this.ordered_list.length; i++) {
                    orderedList.append((i + 1) + ": " + this.ordered_list[i] + "\n\n");
                }

                formattedAgreement.append(orderedList.toString().trim());

                return formattedAgreement.toString();
            }
        }

        /**
         * Job photo with the default rotation of 90 degrees.
         */
        public File createImageFile(byte[] imageData) throws IOException {
            return createImageFile(imageData, 90);
        }

        /**
         * Form photo with the default rotation of 90 degrees.
         */
        public File createformImageFile(byte[] imageData) throws IOException {
            return createformImageFile(imageData, 90);
        }

        /**
         * Decodes the image bytes and brings the longer side down to at most 1200 pixels. It
         * rotates by rotate degrees when that is positive, writes the result into the shared
         * Pictures directory and appends the file to formphotos. The returned File is the one
         * Utility.savebitmap gave back, which is also the entry just added.
         */
        public File createformImageFile(byte[] imageData, int rotate) throws IOException {
            // Day stamp in the device's default time zone, used only to build the file name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // createTempFile adds a unique suffix, so repeated calls on the same day for the same
            // job never collide. The "FORM_" prefix and job number in the name are what
            // loadformPhotosFromDirectory matches on, and keep these apart from the job photos.
            File image = File.createTempFile("FORM_"+ this.job_number+"_" + timeStamp, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));


            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // First pass with inJustDecodeBounds reads only the width and height, without
            // allocating pixel memory.
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            int inWidth = options.outWidth;
            int inHeight = options.outHeight;

            int dstWidth = inWidth;
            int dstHeight = inHeight;

            // Only scale if we need to; the longer side is brought down to 1200
            Boolean scaleByHeight = inHeight > inWidth;

            // Worked case: 4000 x 3000 is wider than tall, so dstWidth becomes 1200 and dstHeight
            // becomes 3000 * 1200 / 4000 = 900. A square over 1200 takes the X branch and ends at
            // 1200 x 1200, and exactly 1200 on both sides is left alone.
            if (inHeight > 1200 || inWidth > 1200) {
                if (scaleByHeight) {
                    // Scale in the Y
                    dstHeight = 1200;
                    dstWidth = inWidth * 1200 / inHeight;
                } else {
                    // Scale in the X
                    dstHeight = inHeight * 1200 / inWidth;
                    dstWidth = 1200;
                }
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // Whole-number subsampling factor from integer division; 4000 x 3000 to 1200 x 900
            // gives max(3, 3) = 3. Images already within bounds get 1, a full-size decode. The
            // sampled bitmap may still differ from the target size, which the matrix step below
            // corrects.
            options2.inSampleSize = Math.max(inWidth / dstWidth, inHeight / dstHeight);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options2);
            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
            // CENTER fitting chooses one uniform scale that fits the decoded bitmap inside
            // dstWidth x dstHeight while keeping its aspect ratio. values[0] and values[4] are
            // that scale on X and Y.
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            m.getValues(values);
            // resize bitmap
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * values[0]), (int) (bitmap.getHeight() * values[4]), true);

            // Rotate by the given degrees when one is given
            File photofile;
            if(rotate>0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // createBitmap applies the rotation and shifts the result back into view, so a
                // 90-degree turn swaps the sides and 1200 x 900 becomes 900 x 1200.
                bitmap2 = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
                photofile = Utility.savebitmap(bitmap2 , image.getAbsolutePath());
            }
            else {
                photofile = Utility.savebitmap(bitmap2 , image.getAbsolutePath());
            }
            // Handles a Job built by Gson, whose list can be null. An empty list is simply
            // replaced by another empty list.
            if(this.formphotos == null || this.formphotos.isEmpty())
            {
                this.formphotos = new ArrayList<>();
            }
            this.formphotos.add(photofile);
            return formphotos.get(formphotos.size() - 1);
        }


        /**
         * Runs the same pipeline as createImageFile but writes into the shared Downloads directory
         * instead of Pictures. The file still uses the "IMG_" prefix and goes into photos, so
         * loadPhotosFromDirectory finds it only when given that directory.
         */
        public File createImageFileOnsite(byte[] imageData, int rotate) throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // Same reserved, uniquely suffixed name as the other image methods, but placed under
            // Downloads.
            File image = File.createTempFile("IMG_" + this.job_number + "_" + timeStamp, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            int inWidth = options.outWidth;
            int inHeight = options.outHeight;

            int dstWidth = inWidth;
            int dstHeight = inHeight;

            // Only scale if we need to; the longer side is brought down to 1200
            Boolean scaleByHeight = inHeight > inWidth;

            if (inHeight > 1200 || inWidth > 1200) {
                if (scaleByHeight) {
                    // Scale in the Y
                    dstHeight = 1200;
                    dstWidth = inWidth * 1200 / inHeight;
                } else {
                    // Scale in the X
                    dstHeight = inHeight * 1200 / inWidth;
                    dstWidth = 1200;
                }
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = Math.max(inWidth / dstWidth, inHeight / dstHeight);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options2);
            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            m.getValues(values);
            // resize bitmap
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * values[0]), (int) (bitmap.getHeight() * values[4]), true);

            // Rotate by the given degrees when one is given
            File photofile;
            if (rotate > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                bitmap2 = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
                photofile = Utility.savebitmap(bitmap2, image.getAbsolutePath());
            } else {
                photofile = Utility.savebitmap(bitmap2, image.getAbsolutePath());

            }

            if (this.photos == null || this.photos.isEmpty()) {
                this.photos = new ArrayList<>();
            }
            this.photos.add(photofile);
            return photos.get(photos.size() - 1);
        }

        /**
         * Job-photo counterpart of createformImageFile, with the same decode, 1200-pixel cap and
         * rotation. The name prefix is "IMG_" and the file is appended to photos.
         */
        public File createImageFile(byte[] imageData, int rotate) throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // createTempFile creates the file empty straight away. If a later step throws, a
            // zero-length file is left behind, and the load methods delete files like that.
            File image = File.createTempFile("IMG_" + this.job_number + "_" + timeStamp, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            int inWidth = options.outWidth;
            int inHeight = options.outHeight;

            int dstWidth = inWidth;
            int dstHeight = inHeight;

            // Only scale if we need to; the longer side is brought down to 1200
            Boolean scaleByHeight = inHeight > inWidth;

            if (inHeight > 1200 || inWidth > 1200) {
                if (scaleByHeight) {
                    // Scale in the Y
                    dstHeight = 1200;
                    dstWidth = inWidth * 1200 / inHeight;
                } else {
                    // Scale in the X
                    dstHeight = inHeight * 1200 / inWidth;
                    dstWidth = 1200;
                }
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = Math.max(inWidth / dstWidth, inHeight / dstHeight);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options2);
            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
            float[] values = new float[9];
            m.getValues(values);
            // resize bitmap
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * values[0]), (int) (bitmap.getHeight() * values[4]), true);

            // Rotate by the given degrees when one is given
            File photofile;
            if (rotate > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                bitmap2 = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
                photofile = Utility.savebitmap(bitmap2, image.getAbsolutePath());
            } else {
                photofile = Utility.savebitmap(bitmap2, image.getAbsolutePath());
            }

            if (this.photos == null || this.photos.isEmpty()) {
                this.photos = new ArrayList<>();
            }
            this.photos.add(photofile);
            return photos.get(photos.size() - 1);
        }

        /**
         * Matches the form photos of this job, whose names start with "FORM_", the job number and
         * "_". Zero-length files are deleted and not added. Files already in the list are added
         * again, so repeated calls duplicate entries.
         */
        public int loadformPhotosFromDirectory(File folder) {
            // The "_" after the job number stops job 12 from also picking up job 123's files,
            // whose names begin "FORM_123_".
            File[] listOfPhotos = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("FORM_" + job_number + "_");
                }
            });
            if (this.formphotos == null) {
                this.formphotos = new ArrayList<>();
            }
            int count = 0;

            if (listOfPhotos != null && listOfPhotos.length > 0) {
                for (File photo : listOfPhotos) {
                    if (photo.length() == 0) {
                        photo.delete();
                    } else {
                        this.formphotos.add(photo);
                    }
                }

                // Lists again after the deletions, so the count reflects matching files still on
                // disk and leaves out the zero-length ones just removed.
                listOfPhotos = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("FORM_" + job_number + "_");
                    }
                });
                count = listOfPhotos.length;
            }
            // Returns 0 when the folder cannot be listed or holds no matching file.
            return count;
        }
        /**
         * Same rules as loadformPhotosFromDirectory, but it fills photos with the files whose names
         * start with "IMG_", the job number and "_".
         */
        public int loadPhotosFromDirectory(File folder){
            File[] listOfPhotos = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("IMG_" + job_number + "_");
                }
            });
            // Needed when the Job came from Gson and photos was never set.
            if(this.photos == null)
            {
                this.photos = new ArrayList<>();
            }
            int count=0;

            if(listOfPhotos != null && listOfPhotos.length>0) {
                for (File photo : listOfPhotos) {
                    if (photo.length() == 0) {
                        photo.delete();
                    } else {
                        this.photos.add(photo);
                    }
                }

                // The relisting makes the count exclude deleted empty files. It can differ from
                // the number added if files change between the two listings.
                listOfPhotos = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("IMG_" + job_number + "_");
                    }
                });
                count=listOfPhotos.length;
            }

            return count;

        }
    }
}
