/*
 * Holds one job number belonging to an OpenRoute, and these rows are removed with their route
 * through the cascading foreign key.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "OpenJobs")
public class OpenJob extends Model {

    @Column(name = "OpenRoute", onDelete = Column.ForeignKeyAction.CASCADE)
    public OpenRoute openRoute;

    @Column(name = "JobNumber")
    public String jobNumber;

}
