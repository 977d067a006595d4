/*
 * Describes one member of a course roster, read from a courseroster XML element, adding login,
 * email, password and audit names to the inherited user fields. It also implements Parcelable so
 * rosters can be passed between Android components: the id and names from the parent go first,
 * then the five local strings, and createFromParcel reads them back in exactly that order.
 * CourseRosterList collects roster entries, indexes them by user id and parcels the whole list,
 * rebuilding the index on the receiving side.
 */
package com.melvivik.android.etext.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "courseroster")
public class CourseRoster extends UserInfo implements Parcelable
{
    @Attribute(name = "userlogin")
    private String userLogin;
    
    @Attribute(name = "emailaddress")
    private String emailAddress;
    
    @Attribute(name = "password", required = false)
    private String password;
    
    @Attribute(name = "createdby")
    private String createdBy;
    
    @Attribute(name = "updatedby")
    private String updatedBy;
    
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order here is a contract with createFromParcel: one int, then seven strings;
        // adding, removing or reordering a field in one method without the other shifts every
        // later value.
        out.writeInt(getUserId());
        out.writeString(getFirstName());
        out.writeString(getLastName());
        out.writeString(userLogin);
        out.writeString(emailAddress);
        out.writeString(password);
        out.writeString(createdBy);
        out.writeString(updatedBy);
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<CourseRoster> CREATOR = new Parcelable.Creator<CourseRoster>()
    {
        @Override
        public CourseRoster createFromParcel(Parcel in)
        {
            // Builds through the no-argument constructor and assigns the private fields directly,
            // which the anonymous Creator can do because it is nested inside CourseRoster.
            CourseRoster roster = new CourseRoster();
            roster.setUserId(in.readInt());
            roster.setFirstName(in.readString());
            roster.setLastName(in.readString());
            roster.userLogin = in.readString();
            roster.emailAddress = in.readString();
            roster.password = in.readString();
            roster.createdBy = in.readString();
            roster.updatedBy = in.readString();
            return roster;
        }

        @Override
        public CourseRoster[] newArray(int size)
        {
            return new CourseRoster[size];
        }
    };

    
    public String getUserLogin()
    {
        return userLogin;
    }

    public void setUserLogin(String userLogin)
    {
        this.userLogin = userLogin;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public String getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(String createdBy)
    {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy()
    {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy)
    {
        this.updatedBy = updatedBy;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }    

    
    @Root
    public static class CourseRosterList extends XmlDerivedObject implements Parcelable
    {
        @ElementList(inline = true, required = false)
        private List<CourseRoster> courseRosters = new ArrayList<CourseRoster>();
        
        /**
         * Not serialized; keyed by user id and built in onDeserialized, so lookups through
         * getCourseRosterForId depend on that having run.
         */
        private Map<Integer, CourseRoster> courseRosterMap;
        

        @Override
        public void onDeserialized()
        {
            // Each call replaces the map, and for duplicate user ids the later roster in the list
            // wins.
            this.courseRosterMap = new HashMap<Integer, CourseRoster>(courseRosters.size());
            
            for (CourseRoster courseRoster : courseRosters)
            {
                this.courseRosterMap.put(courseRoster.getUserId(), courseRoster);
            }
        }
        
        public CourseRoster getCourseRosterForId(int userId)
        {
            return courseRosterMap.get(userId);
        }
        
        public List<CourseRoster> getCourseRosters()
        {
            return this.courseRosters;
        }

        
        public static final Parcelable.Creator<CourseRosterList> CREATOR = new Parcelable.Creator<CourseRosterList>()
        {
            @Override
            public CourseRosterList createFromParcel(Parcel in)
            {
                CourseRosterList list = new CourseRosterList();
                // Reads into the list created by the field initializer, then rebuilds the id
                // index, since only the list travels in the parcel.
                in.readList(list.courseRosters, CourseRoster.class.getClassLoader());
                list.onDeserialized();
                return list;
            }

            @Override
            public CourseRosterList[] newArray(int size)
            {
                return new CourseRosterList[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            // Writes only the list; each CourseRoster goes through its own writeToParcel, and
            // createFromParcel rebuilds the id map.
            out.writeList(courseRosters);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }
    }
}
