/*
 * Persists one form submission task in the "SubmitTasks" table with ORMLite. The form value and
 * its action list are stored as serialized blobs, the linked SubmitInfoRecord is a foreign row
 * that ORMLite inserts and loads along with this one, and the form control is kept as a string
 * plus a UniversalFormControlType tag. The copy constructor duplicates a task for a new row, and
 * the nested enum converts between control tags and their UniversalForm classes in both
 * directions.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlCustomForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDefaultForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDetailWrapper;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.values.SFormValue;

import java.util.Date;

@DatabaseTable(tableName = "SubmitTasks")
public class FormSubmitTaskRecord {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * DataType.SERIALIZABLE writes the object as Java-serialized bytes, so SFormValue and Actions
     * must be Serializable, and changes to their classes affect reading rows written earlier.
     */
    @DatabaseField(columnName = "formValue", dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    /**
     * Starts as an empty Actions so a newly constructed record has a list ready for callers to add
     * to.
     */
    @DatabaseField(columnName = "actions", dataType = DataType.SERIALIZABLE)
    private Actions actions = new Actions();

    /**
     * Without an explicit dataType, ORMLite stores the enum by constant name, so the int values
     * below are not what is written to this column.
     */
    @DatabaseField(columnName = "user_format")
    private UserChosenReportType userChosenReportType = UserChosenReportType.DEFAULT;

    public enum UserChosenReportType {
        DEFAULT(0), XLS(1), PDF(2), BOTH(3);

        private final int value;

        UserChosenReportType(int value) {
            this.value = value;
        }

        /**
         * Linear search over the four constants; any unmatched int, such as 7 or -1, falls back to
         * DEFAULT instead of failing.
         */
        public static UserChosenReportType fromValue(int value){
            for (UserChosenReportType type : UserChosenReportType.values()){
                if (type.value == value){
                    return type;
                }
            }
            return DEFAULT;
        }
    }

    @DatabaseField(columnName = "createdAt")
    private Date createdAt;

    @DatabaseField(columnName = "lastUpdateAt")
    private Date lastUpdateAt;

    @DatabaseField(columnName = "finished")
    private boolean finished;

    /**
     * foreignAutoCreate makes ORMLite insert a SubmitInfoRecord that has no id yet when this
     * record is created, and foreignAutoRefresh loads all of its fields whenever this record is
     * read, not just its id.
     */
    @DatabaseField(columnName = "submitInfo", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private SubmitInfoRecord submitInfo;

    /**
     * Read together with universalFormControlType, whose getClazz gives the UniversalForm subclass
     * for the stored control.
     */
    @DatabaseField(columnName = "universalFormControl")
    private String universalFormControl;

    @DatabaseField(columnName = "universalFormControlType")
    private UniversalFormControlType universalFormControlType;

    public FormSubmitTaskRecord() {}

    /**
     * Expects formValue, createdAt and lastUpdateAt to be non-null, since each is dereferenced.
     * The id is left null so ORMLite assigns a fresh one when the copy is created, and the dates
     * are new Date objects, so changing one record's timestamps leaves the other alone.
     */
    public FormSubmitTaskRecord(FormSubmitTaskRecord clone) {
        formValue = clone.formValue.clone(clone.formValue.getControlId());
        createdAt = new Date(clone.createdAt.getTime());
        lastUpdateAt = new Date(clone.lastUpdateAt.getTime());
        finished = clone.finished;
        userChosenReportType = clone.userChosenReportType;
        actions = new Actions();
        // The new Actions gets its own list, but the entries are the same objects as in the
        // source, so mutating an entry affects both tasks.
        actions.getList().addAll(clone.getActions().getList());
        submitInfo = new SubmitInfoRecord(clone.getSubmitInfo());
        // Strings are immutable, so sharing the reference needs no copy.
        universalFormControl = clone.universalFormControl;
        universalFormControlType = clone.getUniversalFormControlType();
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue value) {
        formValue = value;
    }

    public Integer getId() {
        return id;
    }

    public Actions getActions() {
        return actions;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setLastUpdateAt(Date lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public UserChosenReportType getUserChosenReportType() {
        return userChosenReportType;
    }

    public void setUserChosenReportType(UserChosenReportType userChosenReportType) {
        this.userChosenReportType = userChosenReportType;
    }

    public SubmitInfoRecord getSubmitInfo() {
        return submitInfo;
    }

    public void setSubmitInfo(SubmitInfoRecord submitInfo) {
        this.submitInfo = submitInfo;
    }

    public String getUniversalFormControl() {
        return universalFormControl;
    }

    public void setUniversalFormControl(String universalFormControl) {
        this.universalFormControl = universalFormControl;
    }

    public UniversalFormControlType getUniversalFormControlType() {
        return universalFormControlType;
    }

    public void setUniversalFormControlType(UniversalFormControlType universalFormControlType) {
        this.universalFormControlType = universalFormControlType;
    }

    public enum UniversalFormControlType {
        ADVANCED_CONTROL_CUSTOM_FORM, ADVANCED_CONTROL_DEFAULT_FORM, ADVANCED_CONTROL_DETAIL_WRAPPER,
        LIST_INPUT_ADD_EDIT_FORM, LOGIN_CONTROL, SIGN_UP_CONTROL,
        PAYMENT_CONTROL, PDF_FORM_CONTROL, UNIVERSAL_FORM_CONTROL;

        public static Class<? extends UniversalForm> getClazz(UniversalFormControlType universalFormControlType) {
            Class<? extends UniversalForm> clazz = null;
            // Each of the nine constants has a case, so a non-null tag always yields a class; the
            // null start value is returned only for a constant that has no case here.
            switch (universalFormControlType) {
                case ADVANCED_CONTROL_CUSTOM_FORM:
                    clazz = AdvancedControlCustomForm.class;
                    break;
                case ADVANCED_CONTROL_DEFAULT_FORM:
                    clazz = AdvancedControlDefaultForm.class;
                    break;
                case ADVANCED_CONTROL_DETAIL_WRAPPER:
                    clazz = AdvancedControlDetailWrapper.class;
                    break;
                case LIST_INPUT_ADD_EDIT_FORM:
                    clazz = ListInputAddEditForm.class;
                    break;
                case LOGIN_CONTROL:
                    clazz = LoginControl.class;
                    break;
                case SIGN_UP_CONTROL:
                    clazz = SignUpControl.class;
                    break;
                case PAYMENT_CONTROL:
                    clazz = PaymentControl.class;
                    break;
                case PDF_FORM_CONTROL:
                    clazz = PdfFormControl.class;
                    break;
                case UNIVERSAL_FORM_CONTROL:
                    clazz = UniversalFormControl.class;
                    break;
            }
            return clazz;
        }

        /**
         * Reverse of getClazz using instanceof. The first matching branch wins, so if one listed
         * class extends another, the subclass must be tested first. A null or unlisted control
         * returns null.
         */
        public static UniversalFormControlType getControlType(UniversalForm formControl) {
            UniversalFormControlType universalFormControlType = null;
            if (formControl instanceof AdvancedControlCustomForm) {
                universalFormControlType = ADVANCED_CONTROL_CUSTOM_FORM;
            } else if (formControl instanceof AdvancedControlDefaultForm) {
                universalFormControlType = ADVANCED_CONTROL_DEFAULT_FORM;
            } else if (formControl instanceof AdvancedControlDetailWrapper) {
                universalFormControlType = ADVANCED_CONTROL_DETAIL_WRAPPER;
            } else if (formControl instanceof ListInputAddEditForm) {
                universalFormControlType = LIST_INPUT_ADD_EDIT_FORM;
            } else if (formControl instanceof SignUpControl) {
                universalFormControlType = SIGN_UP_CONTROL;
            } else if (formControl instanceof LoginControl) {
                universalFormControlType = LOGIN_CONTROL;
            } else if (formControl instanceof PaymentControl) {
                universalFormControlType = PAYMENT_CONTROL;
            } else if (formControl instanceof PdfFormControl) {
                universalFormControlType = PDF_FORM_CONTROL;
            } else if (formControl instanceof UniversalFormControl) {
                universalFormControlType = UNIVERSAL_FORM_CONTROL;
            }
            return universalFormControlType;
        }
    }
}
