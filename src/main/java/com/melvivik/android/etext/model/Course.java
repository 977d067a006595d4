/*
 * Represents one course read from a course XML element, plus a CourseList container that indexes
 * courses by id. Several flags arrive as yes/no strings and are turned into booleans through
 * inherited helpers on each get and set, while isDefault is a plain boolean attribute. A course id
 * of -1 marks self-study, and the display methods replace its text with the localized self-study
 * label; other text is HTML-unescaped and then URL-decoded for display. CourseList keeps a map
 * from course id to course beside the parsed list and builds it in onDeserialized or lazily on the
 * first lookup.
 */
package com.melvivik.android.etext.model;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.melvivik.android.etext.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "course")
public class Course extends XmlDerivedObject
{
    /**
     * Compared against -1 by isSelfStudy; other values serve as the key in CourseList's id map.
     */
    @Attribute(name = "courseid")
    private int courseId;
    
    @Attribute(name = "coursename")
    private String courseName;
    
    @Attribute(name = "sectionname", required = false)
    private String sectionName;
    
    @Attribute(name = "firstname", required = false)
    private String instructorFirstName;
    
    @Attribute(name = "lastname", required = false)
    private String instructorLastName;
    
    @Attribute(name = "lmscourseid", required = false)
    private String lmsCourseId;
    
    @Attribute(name = "institution", required = false)
    private String institutionName;
    
    /**
     * Like passwordNeeded, publicPasswordNeeded, isPublic and isLmsCourse below, this field keeps
     * the raw attribute text; the boolean accessors convert it on every call, so setting it only
     * through them keeps the text in the helpers' format.
     */
    @Attribute(name = "isavailable", required = false)
    private String isAvailable;
    
    @Attribute(name = "isdefault", required = false)
    private boolean isDefault;

    @Attribute(name = "passwordneeded", required = false)
    private String passwordNeeded;
    
    @Attribute(name = "publicpasswordneeded", required = false)
    private String publicPasswordNeeded;

    @Attribute(name = "ispublic", required = false)
    private String isPublic;
    
    @Attribute(name="displaycourseid", required = false)
    private String displayCourseId;
    
    /**
     * Optional int attributes such as this one stay 0 when absent from the XML, because the field
     * keeps its default.
     */
    @Attribute(name = "courseuserid", required = false)
    private int courseUserId;
    
    @Attribute(name = "islmscourse", required = false)
    private String isLmsCourse;

    @Attribute(name = "platform", required = false)
    private int platform;
    
    @Attribute(name = "publicpassword", required = false)
    private String publicpassword;
    
    @Attribute(name = "password", required = false)
    private String password;
    
    @Attribute(name = "fromcourseiddisplaycourse", required = false)
    private String courseIdDisplayString;
    
    @Attribute(name = "copiedfromcourseid", required = false)
    private int copiedFromCourseId;
    
    @Attribute(name = "scenario", required = false)
    private int scenario;
    
    
    public int getCourseId()
    {
        return courseId;
    }

    public void setCourseId(int courseId)
    {
        this.courseId = courseId;
    }

    public String getCourseName()
    {
        return courseName;
    }

    /**
     * With useIosRules the name is trimmed before URL-decoding, so " Intro%20Bio " yields "Intro
     * Bio"; without it, or for a null name, the stored text comes back unchanged.
     */
    public String getCourseName(boolean useIosRules)
    {
        if (useIosRules && courseName != null)
        {
            return Uri.decode(courseName.trim());
        }
        return courseName;
    }


    /**
     * Applies the same trimming and decoding rule as getCourseName(boolean) to the section name.
     */
    public String getSectionName(boolean useIosRules)
    {
        if (useIosRules && sectionName != null)
        {
            return Uri.decode(sectionName.trim());
            
        }
        return sectionName;
    }

    public void setCourseName(String courseName)
    {
        this.courseName = courseName;
    }

    public String getSectionName()
    {
        return sectionName;
    }

    public void setSectionName(String sectionName)
    {
        this.sectionName = sectionName;
    }

    public String getInstructorFirstName()
    {
        return instructorFirstName;
    }

    public void setInstructorFirstName(String instructorFirstName)
    {
        this.instructorFirstName = instructorFirstName;
    }

    public String getInstructorLastName()
    {
        return instructorLastName;
    }

    public void setInstructorLastName(String instructorLastName)
    {
        this.instructorLastName = instructorLastName;
    }

    public String getLmsCourseId()
    {
        return lmsCourseId;
    }

    public void setLmsCourseId(String lmsCourseId)
    {
        this.lmsCourseId = lmsCourseId;
    }

    public String getInstitutionName()
    {
        return institutionName;
    }

    public void setInstitutionName(String institutionName)
    {
        this.institutionName = institutionName;
    }

    public boolean isAvailable()
    {
        return yesNoBooleanStringToBoolean(isAvailable);
    }

    public void setAvailable(boolean isAvailable)
    {
        this.isAvailable = booleanToYesNoBooleanString(isAvailable);
    }

    public boolean isPasswordNeeded()
    {
        return yesNoBooleanStringToBoolean(passwordNeeded);
    }

    public void setPasswordNeeded(boolean isPasswordNeeded)
    {
        this.passwordNeeded = booleanToYesNoBooleanString(isPasswordNeeded);
    }

    public boolean isPublic()
    {
        return yesNoBooleanStringToBoolean(isPublic);
    }

    public void setPublic(boolean value)
    {
        this.isPublic = booleanToYesNoBooleanString(value);
    }
    
    public boolean publicPasswordNeeded()
    {
        return yesNoBooleanStringToBoolean(publicPasswordNeeded);
    }
    
    public void setPublicPasswordNeeded(boolean value)
    {
        this.publicPasswordNeeded = booleanToYesNoBooleanString(value);
    }
    
    public String getDisplayCourseId()
    {
        return displayCourseId;
    }
    
    public void setDisplayCourseId(String displayCourseId)
    {
        this.displayCourseId = displayCourseId;
    }
    
    public boolean isDefault()
    {
        return isDefault;
    }
    
    public void setDefault(boolean value)
    {
        this.isDefault = value;
    }
    
    public int getCourseUserId()
    {
        return courseUserId;
    }
    
    public void setCourseUserId(int id)
    {
        this.courseUserId = id;
    }
    
    public boolean isLmsCourse()
    {
        return yesNoBooleanStringToBoolean(isLmsCourse);
    }
    
    public void setLmsCourse(boolean value)
    {
        this.isLmsCourse = booleanToYesNoBooleanString(value);
    }
    
    public void setPlatform(int value)
    {
        this.platform = value;
    }

    public int getPlatform()
    {
        return platform;
    }
    
    public String getPublicpassword()
    {
        return publicpassword;
    }
    
    public void setPublicpassword(String password)
    {
        this.publicpassword = password;
    }
    
    public String getPassword()
    {
        return password;
    }
    
    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getCourseIdDisplayString()
    {
        return courseIdDisplayString;
    }
    
    public void setCourseIdDisplayString(String idDisplayString)
    {
        this.courseIdDisplayString = idDisplayString;
    }
    
    public int getCopiedFromCourseId()
    {
        return copiedFromCourseId;
    }

    public void setCopiedFromCourseId(int copiedFromCourseId)
    {
        this.copiedFromCourseId = copiedFromCourseId;
    }

    public int getScenario()
    {
        return scenario;
    }

    public void setScenario(int scenario)
    {
        this.scenario = scenario;
    }

    
    /**
     * Self-study is signalled solely by the id -1, not by the name or any flag.
     */
    public boolean isSelfStudy()
    {
        return (this.courseId == -1);
    }


    /**
     * A self-study course always shows the localized self-study label, even when no name was
     * stored. For other courses, HTML entities and tags are resolved before URL decoding, so "Math
     * &amp; Sci" shows "Math & Sci". A null name for a non-self-study course returns null.
     */
    public String getCourseNameForDisplay(Context context)
    {
        String s = getCourseName();
        
        if (s != null)
        {
            s = (isSelfStudy()) ? context.getString(R.string.self_study) : Uri.decode(Html.fromHtml(s).toString());
        }
        else
        {
            if (isSelfStudy())
            {
                s = context.getString(R.string.self_study);
            }
        }
        
        return s;
    }
    
    /**
     * Follows the same rules as getCourseNameForDisplay but reads the section name, so a
     * self-study course shows the self-study label here too.
     */
    public String getSectionNameForDisplay(Context context)
    {
        String s = getSectionName();
        
        if (s != null)
        {
            s = (isSelfStudy()) ? context.getString(R.string.self_study) : Uri.decode(Html.fromHtml(s).toString());
        }
        else
        {
            if (isSelfStudy())
            {
                s = context.getString(R.string.self_study);
            }
        }
        
        return s;
    }
    
    /**
     * Same rules again for displayCourseId: a self-study course shows the self-study label in
     * place of its display id, and a null id on any other course returns null.
     */
    public String getDisplayCourseIdForDisplay(Context context)
    {
        String s = getDisplayCourseId();
        
        if (s != null)
        {
            s = (isSelfStudy()) ? context.getString(R.string.self_study) : Uri.decode(Html.fromHtml(s).toString());
        }
        else
        {
            if (isSelfStudy())
            {
                s = context.getString(R.string.self_study);
            }
        }
        
        return s;
    }
    

    /**
     * Wraps course entries that appear directly under the root element; the list starts empty, so
     * hasCourses and iteration work before any data is set.
     */
    @Root
    public static class CourseList extends XmlDerivedObject
    {
        @ElementList(inline = true, required = false)
        private List<Course> courses = new ArrayList<Course>();
        
        /**
         * Has no XML annotation, so it is never parsed; it is an index rebuilt from courses and
         * may be null until the first build.
         */
        private Map<Integer, Course> courseMap;
        
        @Override
        public void onDeserialized()
        {
            // Rebuilds the id index once the course list has been filled in.
            regenerateCourseMap();
        }
        
        private void regenerateCourseMap()
        {
            // A fresh map replaces any earlier one, so a rebuild never keeps stale entries; when
            // two courses share an id, the one later in the list wins.
            courseMap = new HashMap<Integer, Course>(courses.size());
            
            for (Course course : courses)
            {
                courseMap.put(course.getCourseId(), course);
            }
        }
        
        public Course getCourseForId(int courseId)
        {
            // The map is built only when there is something to index, so for an empty or null list
            // it stays null and the lookup returns null.
            if ((courseMap == null) && hasCourses())
            {
                regenerateCourseMap();
            }
            
            // The map is a snapshot: courses added to or removed from the list returned by
            // getCourses after it is built are not seen until onDeserialized runs again.
            return ((courseMap != null) ? courseMap.get(courseId) : null);
        }
        
        public List<Course> getCourses()
        {
            // Returns the live list, not a copy, so edits change this CourseList directly.
            return this.courses;
        }
        
        public boolean hasCourses()
        {
            // Guards against a null list as well as an empty one.
            return ((courses != null) && (!courses.isEmpty()));
        }
    }
}
