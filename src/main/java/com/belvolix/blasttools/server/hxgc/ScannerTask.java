/*
 * Holds the reply to the scanner authorisation task query, and ServerApi.getProjectAuthorised
 * names it as the type its JsonConvert should produce. The reply is a list of BlastTask entries,
 * each with its User list in auth_items, plus a list of BlastProject areas, a success flag, a
 * record count and two loosely typed lists. ServerUtils passes the filled object to
 * LoginRecorder.saveLoginRecorder. BlastProject, BlastTask and User are non-static inner classes,
 * so code outside this class can only create them through an existing instance, as in task.new
 * User(...).
 */
package com.belvolix.blasttools.server.hxgc;

import java.util.HashMap;
import java.util.List;

/**
 * 扫码枪授权的数据json模型
 */

public class ScannerTask {
    /**
     * Stored apart from in_out_bound_record; nothing here keeps it equal to that list's size.
     */
    private int record_count;
    private List<BlastTask> in_out_bound_record;
    private boolean success;
    /**
     * Raw List with no element type, so readers must cast each element themselves.
     */
    private List storehouse;
    private List<BlastProject> burst_Project;
    /**
     * Each manager is a string-to-string map; this class fixes no set of keys.
     */
    private List<HashMap<String,String>> storehouse_managers;


    public int getRecord_count() {
        return record_count;
    }

    public void setRecord_count(int record_count) {
        this.record_count = record_count;
    }

    public List<BlastTask> getIn_out_bound_record() {
        return in_out_bound_record;
    }

    public void setIn_out_bound_record(List<BlastTask> in_out_bound_record) {
        this.in_out_bound_record = in_out_bound_record;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List getStorehouse() {
        return storehouse;
    }

    public void setStorehouse(List storehouse) {
        this.storehouse = storehouse;
    }

    public List<BlastProject> getBurst_Project() {
        return burst_Project;
    }

    public void setBurst_Project(List<BlastProject> burst_Project) {
        this.burst_Project = burst_Project;
    }

    /**
     * Returns a raw List even though the field and setter are typed, so callers lose the map
     * element type and get unchecked conversions.
     */
    public List getStorehouse_managers() {
        return storehouse_managers;
    }

    public void setStorehouse_managers(List<HashMap<String,String>> storehouse_managers) {
        this.storehouse_managers = storehouse_managers;
    }

    /**
     * Each list reference is stored as given, so later changes to the caller's lists show through
     * here; null is accepted for every argument.
     */
    public ScannerTask(int record_count, List<BlastTask> in_out_bound_record, boolean success, List storehouse, List<BlastProject> burst_Project, List<HashMap<String,String>> storehouse_managers) {
        this.record_count = record_count;
        this.in_out_bound_record = in_out_bound_record;
        this.success = success;
        this.storehouse = storehouse;
        this.burst_Project = burst_Project;
        this.storehouse_managers = storehouse_managers;
    }

    /**
     * A project area given by a centre point and a radius; the fields are package-private, so code
     * in this package can read and write them without the setters.
     */
    public class BlastProject {
        String name;
        double longitude;
        double radius;
        double latitude;
        String id;

        /**
         * The parameter order is longitude, radius, latitude, so the two coordinates are not next
         * to each other and are easy to swap by mistake.
         */
        public BlastProject(String name, double longitude, double radius, double latitude, String id) {
            this.name = name;
            this.longitude = longitude;
            this.radius = radius;
            this.latitude = latitude;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getRadius() {
            return radius;
        }

        public void setRadius(double radius) {
            this.radius = radius;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * A single authorisation task, bounded by a rectangle from its left-top and right-bottom
     * corners plus an integer radius; all times are kept as unparsed strings.
     */
    public class BlastTask {
        private int auth_type;
        private int auth_count;
        /**
         * An int here, while BlastProject keeps its radius as a double.
         */
        private int radius;
        private String id;
        private double left_top_longitude;
        private double left_top_latitude;
        private double right_bottom_longitude;
        private double right_bottom_latitude;
        private String create_time;
        /**
         * The users this task authorises, each with a login name and password.
         */
        private List<User> auth_items;
        private String end_time;
        private String project_id;
        private String project_name;
        private String start_time;

        /**
         * Gives the project name as the object's text, so any widget or string join that calls
         * toString shows the name; it returns null if no name is set.
         */
        @Override
        public String toString() {
            return project_name;
        }

        public int getAuth_type() {
            return auth_type;
        }

        public void setAuth_type(int auth_type) {
            this.auth_type = auth_type;
        }

        public int getAuth_count() {
            return auth_count;
        }

        public void setAuth_count(int auth_count) {
            this.auth_count = auth_count;
        }

        public int getRadius() {
            return radius;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public double getLeft_top_longitude() {
            return left_top_longitude;
        }

        public void setLeft_top_longitude(double left_top_longitude) {
            this.left_top_longitude = left_top_longitude;
        }

        public double getLeft_top_latitude() {
            return left_top_latitude;
        }

        public void setLeft_top_latitude(double left_top_latitude) {
            this.left_top_latitude = left_top_latitude;
        }

        public double getRight_bottom_longitude() {
            return right_bottom_longitude;
        }

        public void setRight_bottom_longitude(double right_bottom_longitude) {
            this.right_bottom_longitude = right_bottom_longitude;
        }

        public double getRight_bottom_latitude() {
            return right_bottom_latitude;
        }

        public void setRight_bottom_latitude(double right_bottom_latitude) {
            this.right_bottom_latitude = right_bottom_latitude;
        }

        public String getCreate_time() {
            return create_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public List<User> getAuth_items() {
            return auth_items;
        }

        public void setAuth_items(List<User> auth_items) {
            this.auth_items = auth_items;
        }

        public String getEnd_time() {
            return end_time;
        }

        public void setEnd_time(String end_time) {
            this.end_time = end_time;
        }

        public String getProject_id() {
            return project_id;
        }

        public void setProject_id(String project_id) {
            this.project_id = project_id;
        }

        public String getProject_name() {
            return project_name;
        }

        public void setProject_name(String project_name) {
            this.project_name = project_name;
        }

        public String getStart_time() {
            return start_time;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        /**
         * Corner arguments run longitude before latitude for each corner, left-top first;
         * auth_items is kept by reference without copying.
         */
        public BlastTask(int auth_type, int auth_count, int radius, String id, double left_top_longitude, double left_top_latitude, double right_bottom_longitude, double right_bottom_latitude, String create_time, List<User> auth_items, String end_time, String project_id, String project_name, String start_time) {
            this.auth_type = auth_type;
            this.auth_count = auth_count;
            this.radius = radius;
            this.id = id;
            this.left_top_longitude = left_top_longitude;
            this.left_top_latitude = left_top_latitude;
            this.right_bottom_longitude = right_bottom_longitude;
            this.right_bottom_latitude = right_bottom_latitude;
            this.create_time = create_time;
            this.auth_items = auth_items;
            this.end_time = end_time;
            this.project_id = project_id;
            this.project_name = project_name;
            this.start_time = start_time;
        }
    }

    /**
     * One authorised user's login name, password, id and full name, with the password held as a
     * plain String exactly as passed in.
     */
    public class User {
        private String user_auth_name;
        private String auth_password;
        private String user_id;
        private String user_fullname;

        public String getUser_auth_name() {
            return user_auth_name;
        }

        public void setUser_auth_name(String user_auth_name) {
            this.user_auth_name = user_auth_name;
        }

        public String getAuth_password() {
            return auth_password;
        }

        public void setAuth_password(String auth_password) {
            this.auth_password = auth_password;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getUser_fullname() {
            return user_fullname;

        }

        public void setUser_fullname(String user_fullname) {
            this.user_fullname = user_fullname;
        }

        /**
         * The argument order is login name, password, id, full name; all four are strings, so the
         * compiler will not catch a swap.
         */
        public User(String user_auth_name, String auth_password, String user_id, String user_fullname) {
            this.user_auth_name = user_auth_name;
            this.auth_password = auth_password;
            this.user_id = user_id;
            this.user_fullname = user_fullname;
        }
    }

}
