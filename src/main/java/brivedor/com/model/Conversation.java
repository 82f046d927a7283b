/*
 * Describes a conversation between two users and works out which side is the other party by
 * comparing ids with the value from AppUtil.getCurrentUserId.
 */
package brivedor.com.model;

import android.content.Context;

import brivedor.com.util.AppUtil;

import java.io.Serializable;

/**
 * The model represents a conversation
 * 
 */
public class Conversation implements Serializable{
	public String id;
    public String fromUserId;
    public String toUserId;
    public String fromUserName;
    public String toUserName;

    public String dateReceived;
    public String firstContent;
    public String lastContent;
    public String lastDate;
    public int seens;
    public int toUserType;
    public int fromUserType;


    /**
     * If the current user is the sender, the recipient's name is returned; if the recipient, the
     * sender's; otherwise both names are joined as "from - to". A null fromUserId throws
     * NullPointerException.
     */
    public String getChatPartnerName(Context context) {
        String userId = AppUtil.getCurrentUserId(context);

        if (fromUserId.equals(userId))
            return toUserName;
        else if (toUserId.equals(userId))
            return fromUserName;
        else
            return fromUserName + " - " + toUserName;
    }

    /**
     * Unlike getChatPartnerName, any user who is not the sender, including a third party, gets
     * fromUserId back.
     */
    public String getChatPartnerId(Context context) {
        String userId = AppUtil.getCurrentUserId(context);

        if (fromUserId.equals(userId))
            return toUserId;
        else
            return fromUserId;

    }

    /**
     * With fromUserType 3, toUserType 6 and toType 3 this returns 6; any other toType returns 3,
     * the fromUserType.
     */
    public int getChatPartnerUserType(int toType) {

        if (fromUserType == toType) {
            return toUserType;
        }
        else
        {
            return fromUserType;
        }

    }



}
