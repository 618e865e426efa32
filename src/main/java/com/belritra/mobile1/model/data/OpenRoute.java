/*
 * Caches open routes per contractor along with their jobs. addOpenJob only queues jobs in an
 * in-memory list, and saveAll writes them by saving the route first and then each job linked to
 * it. getOpenJobs reads jobs back from the database, not from the queued list. getFor and
 * deleteAllFor match the contractor id without regard to case.
 */
package com.belritra.mobile1.model.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "OpenRoutes")
public class OpenRoute extends Model {

    @Column(name = "ContractorId")
    public String contractorId;

    @Column(name = "RouteID")
    public String routeID;

    @Column(name = "EndDate")
    public Date endDate;

    @Column(name = "StartDate")
    public Date startDate;

    private List<OpenJob> openJobs;

    public OpenRoute() {
        openJobs = new ArrayList<>();
    }

    public List<OpenJob> getOpenJobs() {
        // Queries OpenJob rows whose OpenRoute column equals this route's id, so jobs that were
        // added but not yet saved are not included.
        return getMany(OpenJob.class, "OpenRoute");
    }

    public static List<OpenRoute> getFor(String driverId) {
        return new Select()
                .from(OpenRoute.class)
                .where("LOWER(ContractorId) = ?", driverId.toLowerCase())
                .orderBy("EndDate")
                .execute();
    }

    public void addOpenJob(OpenJob openJob) {
        this.openJobs.add(openJob);
    }

    public void saveAll() {
        this.save();
        for (OpenJob openJob : this.openJobs) {
            openJob.openRoute = this;
            openJob.save();
        }
    }

    public static void deleteAllFor(String driverId) {
        new Delete().from(OpenRoute.class)
                .where("LOWER(ContractorId) = ?", driverId.toLowerCase())
                .execute();
    }

}
