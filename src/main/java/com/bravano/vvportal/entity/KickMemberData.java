/*
 * Holds one member's account and profile fields; MediaStore reads id through VVPApplication.user
 * to tag records.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A member account: the signed-in user or the guest member that start-up creates (VVPApplication.user).
 */
public class KickMemberData implements Serializable {
    /** Member id; the server calls it userId. */
    public int id;
    /** 1 account with a password, 2 member that must still log in, 3 third-party, other values guest. */
    public int type;
    /**
     * Plain ints, 0 until set.
     */
    public int orgId, gender, provinceId;
    /** Birthday in milliseconds, 0 when unset. */
    public long birthday;
    public String identifier, nickName, headUrl, accountName;
}
