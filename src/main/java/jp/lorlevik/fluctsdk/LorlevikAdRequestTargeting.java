/*
 * A mutable holder of user data that LorlevikRewardedVideo.loadAd passes to its loader. Every
 * field is optional and is set on its own.
 */
package jp.lorlevik.fluctsdk;

import java.util.Date;

/**
 * What an app knows of its user, handed to the ad networks that take it.
 */
public class LorlevikAdRequestTargeting {

    public enum LorlevikGender {
        UNKNOWN,
        MALE,
        FEMALE
    }

    private String hashedUserId;
    /**
     * Starts as UNKNOWN rather than null, so a reader always gets a gender even when none was set.
     */
    private LorlevikGender gender = LorlevikGender.UNKNOWN;
    /**
     * Zero when unset. The class has no other way to mark an age as unknown.
     */
    private int age;
    /**
     * Null until set. The setter keeps the given Date reference as it is.
     */
    private Date birthday;

    public String getHashedUserId() {
        return hashedUserId;
    }

    public void setHashedUserId(String hashedUserId) {
        this.hashedUserId = hashedUserId;
    }

    public LorlevikGender getGender() {
        return gender;
    }

    public void setGender(LorlevikGender gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }
}
