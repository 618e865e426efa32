/*
 * Groups several lookup tables into one object whose lists are persisted with ActiveAndroid.
 * deleteAll empties each backing table, and saveAll writes the current lists row by row. saveAll
 * removes nothing, so replacing the stored lookups means calling deleteAll before saveAll on a
 * populated instance.
 */
package com.belritra.mobile1.model;

import com.activeandroid.query.Delete;
import com.annimon.stream.Stream;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.data.AccessorialTypes;
import com.belritra.mobile1.model.data.ConditionLocationCode;
import com.belritra.mobile1.model.data.ExceptionType;
import com.belritra.mobile1.model.data.HelpContentItem;
import com.belritra.mobile1.model.data.ImageType;
import com.belritra.mobile1.model.data.IssueType;
import com.belritra.mobile1.model.data.MetricPeriod;
import com.belritra.mobile1.model.data.NoteType;
import com.belritra.mobile1.model.data.SurveyCallType;

import java.util.ArrayList;
import java.util.List;

public class LookupData {
    public List<ExceptionType> exceptionTypes = new ArrayList<>();
    public List<AccessorialTypes> accessorialTypes = new ArrayList<>();
    public List<ConditionLocationCode> conditionLocationCodes = new ArrayList<>();
    public List<HelpContentItem> helpContentItems = new ArrayList<>();
    public List<NoteType> noteTypes = new ArrayList<>();
    public List<IssueType> issueTypes = new ArrayList<>();
    public List<ImageType> imageTypes = new ArrayList<>();
    public List<SurveyCallType> surveyCallTypes = new ArrayList<>();
    public List<MetricPeriod> metricPeriods;


    /**
     * Static because it acts on the tables rather than on an instance. It clears all nine lookup
     * tables, one for each list field, including accessorial types and metric periods.
     */
    public static void deleteAll() {
        new Delete().from(ExceptionType.class).execute();
        new Delete().from(ConditionLocationCode.class).execute();
        new Delete().from(HelpContentItem.class).execute();
        new Delete().from(NoteType.class).execute();
        new Delete().from(IssueType.class).execute();
        new Delete().from(ImageType.class).execute();
        new Delete().from(SurveyCallType.class).execute();
        new Delete().from(MetricPeriod.class).execute();
        new Delete().from(AccessorialTypes.class).execute();
    }

    public void saveAll() {
        Stream.of(exceptionTypes)
                .forEach(exceptionType -> {
                    // Replaces a null or empty category with an empty string before saving. For
                    // example, both null and "" are stored as "", so exception types saved here
                    // never carry a null category.
                    exceptionType.category = Utility.isNullOrEmpty(exceptionType.category) ? "" : exceptionType.category;
                    exceptionType.save();
                });
        // Each remaining list is saved in field order, one row per element; an empty list saves
        // nothing.
        Stream.of(accessorialTypes).forEach(AccessorialTypes::save);
        Stream.of(conditionLocationCodes).forEach(ConditionLocationCode::save);
        Stream.of(helpContentItems).forEach(HelpContentItem::save);
        Stream.of(noteTypes).forEach(NoteType::save);
        Stream.of(issueTypes).forEach(IssueType::save);
        Stream.of(imageTypes).forEach(ImageType::save);
        Stream.of(surveyCallTypes).forEach(SurveyCallType::save);
        Stream.of(metricPeriods).forEach(MetricPeriod::save);
    }
}
