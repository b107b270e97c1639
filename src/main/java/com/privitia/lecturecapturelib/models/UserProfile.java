/*
 * A user's account and enrolment data: user id and type, names, session, email, picture,
 * department, institute, batch and course, the localip, staticip and instance strings, a Karma
 * object with a float karmaGradient, and int settings selfenroll, selfSchedule and eula. Every
 * field has a getter and all but eula have setters, so a profile can be built or edited in code.
 */
package com.privitia.lecturecapturelib.models;

import com.google.gson.annotations.Expose;

/**
 * Only fullname and pic carry @Expose: they are the fields read when a UserProfile arrives
 * nested as createdBy in a Backpack or Notepad parsed with excludeFieldsWithoutExposeAnnotation.
 * The profile itself is parsed with a plain Gson, which ignores @Expose.
 */
public class UserProfile {

    private int userId;
    private int userType;
    /**
     * fname, lname and fullname are stored separately. Nothing here derives fullname from the
     * other two, so each must be set on its own.
     */
    private String fname;
    private String lname;
    @Expose
    private String fullname;
    private int sessionId;
    private String sessionName;
    private String email;
    @Expose
    private String pic;
    private String departmentName;
    private String instituteName;
    private String batchName;
    private String courseName;
    /**
     * selfenroll, selfSchedule and eula are ints, and an unset one reads 0.
     */
    private int selfenroll;
    private String localip;
    private String staticip;
    private String instance;
    /**
     * Karma is a nested object parsed along with the profile. karmaGradient is a separate float
     * that reads 0 when absent.
     */
    private Karma karma;
    private float karmaGradient;
    private int selfSchedule;
    /**
     * eula has a getter but no setter, so this class offers no way to change it after parsing.
     */
    private int eula;

    /**
     * When a profile arrives nested as createdBy, every field except fullname and pic stays at 0
     * or null. For example, getUserId() on such a profile reads 0.
     */
    public UserProfile() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getInstituteName() {
        return instituteName;
    }

    public void setInstituteName(String instituteName) {
        this.instituteName = instituteName;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public int getSelfenroll() {
        return selfenroll;
    }

    public void setSelfenroll(int selfenroll) {
        this.selfenroll = selfenroll;
    }

    public String getLocalip() {
        return localip;
    }

    public void setLocalip(String localip) {
        this.localip = localip;
    }

    public String getStaticip() {
        return staticip;
    }

    public void setStaticip(String staticip) {
        this.staticip = staticip;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public Karma getKarma() {
        return karma;
    }

    public void setKarma(Karma karma) {
        this.karma = karma;
    }

    public float getKarmaGradient() {
        return karmaGradient;
    }

    public void setKarmaGradient(float karmaGradient) {
        this.karmaGradient = karmaGradient;
    }

    public int getSelfSchedule() {
        return selfSchedule;
    }

    public void setSelfSchedule(int selfSchedule) {
        this.selfSchedule = selfSchedule;
    }

    public int getEula() {
        return eula;
    }
}
