package com.solrafen.snappii.network;

import com.google.gson.GsonBuilder;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.json.factories.SValueToJsonFactory;
import com.solrafen.snappii.network.commands.SubmitFormCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.responses.SubmitFormResponse;
import com.solrafen.snappii.server.SnappiiServer;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's own requestor against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewSnappiiRequestorTest {
    private static final int REMOTE_TASKS = 5;

    /**
     * Every request the app makes in these tests goes to this rule's server, and the tests read
     * what it holds from stub.server.
     */
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Before
    public void startApp() {
        // Started before each test, because the tests read SnappiiApplication's config and the
        // app's singletons.
        AppRunner.start();
    }

    @Test
    public void loginAnswersTheUserOrTheServersError() throws Exception {
        // The user must exist on the server before logging in; its id is compared to the one the
        // login answer carries.
        SnappiiServer.User ann = stub.server.addUser("ann@example.com", "secret", "Ann");

        UserLoginInfo user = login("ann@example.com", "secret");
        assertNull(user.getErrorMessage());
        assertEquals(ann.id, user.getID());
        assertEquals("Ann", user.getName());
        assertEquals("ann@example.com", user.getEmail());

        // A wrong password still comes back as a parsed UserLoginInfo, carrying the server's error
        // text in place of the user.
        assertEquals("Invalid e-mail or password", login("ann@example.com", "wrong").getErrorMessage());
    }

    @Test
    public void submittedFormIsHeldByTheServerWithItsReport() throws Exception {
        Config config = SnappiiApplication.getConfig();
        SFormValue form = new SFormValue("new-task");
        SValue title = new SValue("new-task-title");
        title.setTextValue("Buy milk");
        form.addControlValue(title);
        // The form is serialized the way the app submits it, with the serializers bound to the
        // new-task form's config.
        String data = new GsonBuilder()
                .registerTypeAdapterFactory(new SValueToJsonFactory((UniversalForm) config.getControlById("new-task")))
                .create().toJson(form);

        SubmitFormResponse response = SnappiiApiClient.getInstance().executeSync(
                new SubmitFormCommand.Builder(SnappiiApplication.getInstance().getProcessorUrl())
                        .setAppDbId(config.getAppDbId())
                        .setAppId(config.getAppId())
                        .setFormId("new-task")
                        .setUserReportType(FormSubmitTaskRecord.UserChosenReportType.DEFAULT)
                        .setUserId(-1)
                        .setData(data)
                        .setAppState(config.getAppState())
                        .build());

        assertEquals("Success", response.getMessage());
        // One report per submission; its url must be the one the server holds for the form.
        assertEquals(1, response.getData().size());
        List<SnappiiServer.SubmittedForm> held = stub.server.submittedForms();
        assertEquals(1, held.size());
        assertEquals("new-task", held.get(0).formId);
        // The held data is the failure message, so a mismatch shows what was sent.
        assertTrue(held.get(0).data, held.get(0).data.contains("Buy milk"));
        assertEquals(held.get(0).reportUrls.get(0), response.getData().get(0).url);
    }

    @Test
    public void remoteRowsAreAddedSelectedUpdatedAndRemovedOnTheServer() throws Exception {
        DataSourceManager manager = DataSourceManager.getInstance();

        // The primary key returned here is the only handle used for the select, update and remove
        // below.
        DataSourceAddResult added = manager.add(REMOTE_TASKS, Collections.singletonMap("Title", "Buy milk"));
        assertTrue(added.isSuccess());
        // The row must reach the server, not only the app's local store.
        assertEquals("Buy milk", stub.server.rows(REMOTE_TASKS).get(0).get("Title"));

        List<DatasourceItem> items = select();
        assertEquals(1, items.size());
        assertEquals(added.getSnappiiPrimaryKey(), items.get(0).getPrimaryKey());
        assertEquals("Buy milk", items.get(0).getValues().get("Title").getTextValue());

        assertTrue(manager.update(REMOTE_TASKS, added.getSnappiiPrimaryKey(),
                Collections.singletonMap("Title", "Buy bread")).isSuccess());
        assertEquals("Buy bread", select().get(0).getValues().get("Title").getTextValue());

        assertTrue(manager.remove(REMOTE_TASKS, added.getSnappiiPrimaryKey()).isSuccess());
        assertTrue(select().isEmpty());
        // Removing clears both the app's answer and the server's rows.
        assertTrue(stub.server.rows(REMOTE_TASKS).isEmpty());
    }

    /** As the login form's task calls the requestor (SendToLoginTask) and parses its answer. */
    private static UserLoginInfo login(String email, String password) throws Exception {
        Config config = SnappiiApplication.getConfig();
        SyncCallResult result = NewSnappiiRequestor.getSharedInstance().doUserLogin(
                new UserLoginCommand.Builder(config.getAppId())
                        .setDeviceId(Utils.getDeviceId())
                        .setEmail(email)
                        .setPassword(password)
                        .build(), null);
        // The raw answer is parsed as the login form parses it, so a refusal shows up in
        // getErrorMessage rather than as an exception.
        return UserLoginInfo.parseFromString(SyncCallResult.getStringResult(result));
    }

    private static List<DatasourceItem> select() throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        // Only the data source id is set, so the query returns every row of it.
        query.setDataSourceId(REMOTE_TASKS);
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }
}
