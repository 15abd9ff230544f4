/*
 * Scripts the message center forms through Runner. It covers the list of publishers an app may
 * subscribe to, the subscription bill with its pickers, API rows and cancel, and the subscription
 * list with its cloud and app tree. Every test starts from SEED, which holds a signed-in user,
 * clouds, apps, business domains and three publishers; run appends the test's own steps.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class MsgCenterJobsTest {
    /**
     * App a4 extends a1 through masterid, and a1 belongs to business type 11. Publisher 101 is
     * limited to type 11 and has three API rows, 102 has no limit, and 103 is limited to type 12.
     * The limits are mirrored in t_hrcs_subbsifield.
     */
    private static final List<String> SEED = List.of("user 1001",
            "sql insert into t_meta_bizcloud(fid,fnumber,fseq) values('c1','hr',1)",
            "data bos_devportal_bizcloud [{\"id\":\"c1\",\"name\":\"HR Cloud\"},{\"id\":\"c2\",\"name\":\"Finance\"}]",
            "data bos_devportal_bizapp [{\"id\":\"a1\",\"name\":\"Person\",\"bizcloud\":\"c1\",\"isv\":\"kingdee\"},"
                    + "{\"id\":\"a2\",\"name\":\"Security\",\"bizcloud\":\"c1\"},{\"id\":\"a3\",\"name\":\"Ledger\",\"bizcloud\":\"c2\"},"
                    + "{\"id\":\"a4\",\"name\":\"Person ext\",\"bizcloud\":\"c1\",\"masterid\":\"a1\"}]",
            "data hbss_businesstype [{\"id\":11,\"name\":\"Person domain\"},{\"id\":12,\"name\":\"Org domain\"}]",
            "data hbss_appbusinesstype [{\"id\":21,\"app\":\"a1\",\"businesstype\":11},{\"id\":22,\"app\":\"a3\",\"businesstype\":12}]",
            "data hrcs_msgpublisher [{\"id\":101,\"number\":\"P1\",\"name\":\"Hire\",\"publishbd\":11,\"issubscribe\":\"3\",\"substatus\":\"0\","
                    + "\"subbusfield\":[11],\"apientryentity\":[{\"id\":1,\"apipubstatus\":\"P\",\"apinumber\":\"api1\",\"apienable\":\"A\"},"
                    + "{\"id\":2,\"apipubstatus\":\"X\",\"apinumber\":\"api2\"},{\"id\":3,\"apipubstatus\":\"P\",\"apinumber\":\"api3\",\"apienable\":\"B\"}]},"
                    + "{\"id\":102,\"number\":\"P2\",\"name\":\"Open\",\"substatus\":\"1\"},"
                    + "{\"id\":103,\"number\":\"P3\",\"name\":\"Org only\",\"substatus\":\"0\",\"subbusfield\":[12]}]",
            "sql insert into t_hrcs_subbsifield(fid,fbasedataid) values(101,11),(103,12)");

    private static String run(String... steps) {
        List<String> lines = new ArrayList<>(SEED);
        lines.addAll(List.of(steps));
        return String.join("\n", Runner.run(lines));
    }

    @Test
    void publishersOfTheAppAreListedAndAddsubNeedsThePermission() {
        // Lists app a1's publishers, then tries addsub on the first row, once before and once
        // after a permission grant on hrcs_msgsubscriber.
        String out = run("open hrcs_maysubmsglist appId=a1 appName=Person cloudName=HR",
                "row entryentity 0", "op addsub",
                "data perm_grant {\"user\":1001,\"entity\":\"hrcs_msgsubscriber\",\"permitem\":\"2CV55IMYJ7B/\"}", "op addsub");
        // Publisher 103, limited to type 12, is not listed. 101, with substatus 0, offers addsub,
        // and 102, with substatus 1, offers nothing.
        assertTrue(out.contains("entryentity row 0 {\"id\":101,\"number\":\"P1\",\"name\":\"Hire\",\"publishbd\":\"Person domain\",\"substatus\":\"0\"} suboperation [addsub]\n"
                + "  hrcs_maysubmsglist: entryentity row 1 {\"id\":102,\"number\":\"P2\",\"name\":\"Open\",\"substatus\":\"1\"} suboperation []\n> row"), out);
        assertTrue(out.contains("> op addsub\n  hrcs_maysubmsglist: error: 无“订阅”权限，请联系管理员。\n  hrcs_maysubmsglist: operation addsub cancelled"), out);
        // With the grant, addsub returns the app and publisher ids as a JSON string.
        assertTrue(out.endsWith("returnDataToParent \"{\\\"appId\\\":\\\"a1\\\",\\\"id\\\":\\\"101\\\"}\"\n  hrcs_maysubmsglist: operation addsub succeeded"), out);
    }

    @Test
    void subscriptionCopiesThePublisherNarrowsPickersAndFlipsApiRows() {
        // Picks publisher 101 and app a1, opens both pickers, subscribes API rows 0 and 1, saves,
        // and then cancels the subscription.
        String out = run("open hrcs_msgsubscriber", "set msgpublisher 101", "set consumerapp a1", "f7 msgpublisher", "return [101]",
                "f7 consumerapp", "return [\"a1\"]", "f7 msgpublisher", "return", "set substatus 1", "row apientryentity 0 1", "op apisub", "op save",
                "op statusconvert", "confirm yes", "query hrcs_msgsubscriber");
        // The publisher picker offers the chosen id, or publishers with no business field.
        assertTrue(out.contains("list of hrcs_msgpublisher filters [id in [101] or (subbusfield.fbasedataid is null null)]"), out);
        // The app picker offers a1 and its extension a4.
        assertTrue(out.contains("list of bos_devportal_bizapp filters [id in [a1, a4]]"), out);
        // Of the two API rows, api3, whose apienable is B, is refused.
        assertTrue(out.contains("confirm (None): 共2条API，成功1条，失败1条。 / api3：已不可用，不允许订阅。"), out);
        assertTrue(out.contains("> op save\n  hrcs_msgsubscriber: operation save succeeded\n  hrcs_msgsubscriber: show bar_cancelsub"), out);
        assertTrue(out.contains("confirm (YesNo): 取消订阅后将不再收到消息推送，确认取消吗？\n  hrcs_msgsubscriber: operation statusconvert cancelled\n"
                + "> confirm yes\n  hrcs_msgsubscriber: operation statusconvert succeeded\n  hrcs_msgsubscriber: hide bar_cancelsub"), out);
        // Only the publisher's API rows with pubstatus P are copied, so api2 is dropped; api1
        // becomes subscribed and api3 stays at 0.
        assertTrue(out.contains("\"apientryentity\":[{\"seq\":1,\"apisubstatus\":\"1\",\"apienable\":\"A\",\"apinumber\":\"api1\",\"pubapi\":1},"
                + "{\"seq\":2,\"apisubstatus\":\"0\",\"apienable\":\"B\",\"apinumber\":\"api3\",\"pubapi\":3}],\"msgpublisher\":101,\"msgcode\":\"P1\""), out);
        // The cloud comes from app a1, and the business domain comes from publisher 101.
        assertTrue(out.contains("\"consumerapp\":\"a1\",\"consumercloud\":\"c1\",\"subscribebd\":11,\"isnonoriginal\":\"0\""), out);
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void subscriptionOpenedForAPublisherHoldsEachApiRowOnceAndIsCancelledWhereThePublisherAllows() {
        // Publisher 104 has issubscribe "1", and subscription 204 points to it. 101 is opened
        // through primaryKeyValue, saved as 1000001 and cancelled; then 204 tries to cancel.
        String out = run("data hrcs_msgpublisher {\"id\":104,\"number\":\"P4\",\"name\":\"Fixed\",\"issubscribe\":\"1\"}",
                "data hrcs_msgsubscriber {\"id\":204,\"number\":\"S4\",\"msgpublisher\":104,\"substatus\":\"1\"}",
                "open hrcs_msgsubscriber primaryKeyValue=101L", "set substatus 1", "op save", "close",
                "open hrcs_msgsubscriber pk=1000001", "op statusconvert", "confirm yes", "close",
                "open hrcs_msgsubscriber pk=204", "op statusconvert", "query hrcs_msgsubscriber");
        // Opening with a publisher id copies its two eligible API rows only once.
        assertFalse(out.contains("apientryentity row 2"), out);
        assertTrue(out.contains("> confirm yes\n  hrcs_msgsubscriber: operation statusconvert succeeded"), out);
        // Cancelling sets the bill and both of its API rows to substatus 0.
        assertTrue(out.contains("\"apientryentity\":[{\"seq\":1,\"apisubstatus\":\"0\",\"apienable\":\"A\",\"apinumber\":\"api1\",\"pubapi\":1},"
                + "{\"seq\":2,\"apisubstatus\":\"0\",\"apienable\":\"B\",\"apinumber\":\"api3\",\"pubapi\":3}],\"substatus\":\"0\",\"id\":1000001}"), out);
        // Cancel on 204 is refused, and its stored status stays 1.
        assertTrue(out.contains("error: 当前订阅消息不允许取消订阅。\n  hrcs_msgsubscriber: operation statusconvert cancelled"), out);
        assertTrue(out.contains("\"number\":\"S4\",\"msgpublisher\":104,\"substatus\":\"1\""), out);
    }

    @Test
    void treeNarrowsTheListAndTheChosenPublisherStartsASubscription() {
        // Subscriptions 201 to 203 belong to apps a1, a4 and a2.
        String out = run("data hrcs_msgsubscriber [{\"id\":201,\"number\":\"S1\",\"consumerapp\":\"a1\"},"
                        + "{\"id\":202,\"number\":\"S2\",\"consumerapp\":\"a4\"},{\"id\":203,\"number\":\"S3\",\"consumerapp\":\"a2\"}]",
                "data perm_grant {\"user\":1001,\"entity\":\"hrcs_msgsubscriber\",\"permitem\":\"2CV55IMYJ7B/\"}",
                "list hrcs_msgsubscriber", "custom hr_cloudapp_tree clickTreeNode {\"id\":\"a2\",\"data\":\"app\"}",
                "custom hr_cloudapp_tree clickIcon {\"id\":\"a1\",\"name\":\"Person\",\"parentName\":\"HR Cloud\"}",
                "row entryentity 0", "op addsub", "close");
        assertTrue(out.matches("(?s).*hr_cloudapp_tree data \\{\"treeNodeData\":\\{\"children\":\\[\\{\"children\":\\[\\{\"data\":\"app\",[^}]*\"id\":\"a1\",.*"), out);
        assertFalse(out.contains("\"id\":\"a2\",\"isOpened\""), out);
        // The list shows 201 and 202, for a1 and its extension a4; clicking app a2 narrows it to
        // 203.
        assertTrue(out.contains("billlistap refresh: rows [201, 202]\n"), out);
        assertTrue(out.contains("billlistap refresh: rows [203]\n"), out);
        // The icon opens the publisher list for a1, with the names taken from the tree node.
        assertTrue(out.contains("showForm hrcs_maysubmsglist Modal EDIT params {\"appId\":\"a1\",\"cloudName\":\"HR Cloud\",\"appName\":\"Person\"}"), out);
        // addsub there opens a new subscription prefilled from publisher 101.
        assertTrue(out.contains("showForm hrcs_msgsubscriber MainNewTabPage ADDNEW params {\"id\":\"101\",\"appId\":\"a1\"}\n"
                + "  hrcs_msgsubscriber: open ADDNEW\n  hrcs_msgsubscriber: show bar_save\n  hrcs_msgsubscriber: labelmsgcode text P1"), out);
        // The script's close ends with the list's new operation reported as cancelled.
        assertTrue(out.endsWith("bos_list: operation new cancelled"), out);
    }

    @Test
    void aChosenPublisherDeletedMeanwhileLeavesTheNewSubscriptionEmpty() {
        // Returns a publisher id, 999, that matches no publisher.
        String out = run("list hrcs_msgsubscriber", "custom hr_cloudapp_tree clickIcon {\"id\":\"a1\",\"name\":\"Person\",\"parentName\":\"HR Cloud\"}",
                "return \"{\\\"appId\\\":\\\"a1\\\",\\\"id\\\":\\\"999\\\"}\"", "show");
        assertFalse(out.contains("exception"), out);
        // The new bill opens without an exception and holds only the user, app and cloud.
        assertTrue(out.contains("hrcs_msgsubscriber: model {\"suber\":1001,\"consumerapp\":\"a1\",\"consumercloud\":\"c1\""), out);
    }
}
