/*
 * Keeps app releases in an ActiveAndroid table. getAll reads them newest first by release date,
 * and clearAll wipes them in one step.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

@Table(name = "AppVersions")
public class AppVersion extends Model {

    @Column(name = "MinOSVersion")
    public String minOSVersion;

    @Column(name = "VersionNumber")
    public String versionNumber;

    @Column(name = "ReleaseDate")
    public Date releaseDate;

    @Column(name = "ChangeLog")
    public String changeLog;

    @Column(name = "FriendlyVersionName")
    public String friendlyVersionName;

    public static List<AppVersion> getAll() {
        return new Select()
                .from(AppVersion.class)
                .orderBy("ReleaseDate DESC")
                .execute();
    }

    /**
     * Removes every row, so getLatest returns null until rows are saved again.
     */
    public static void clearAll() {
        new Delete().from(AppVersion.class).execute();
    }

    /**
     * Uses the same ordering as getAll and returns only the first row, or null when the table is
     * empty.
     */
    public static AppVersion getLatest() {
        return new Select()
                .from(AppVersion.class)
                .orderBy("ReleaseDate DESC")
                .executeSingle();
    }
}
