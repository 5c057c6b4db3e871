package ji.conversation;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.conversation.control.ConversationException;
import ji.conversation.control.ConversationHandler;
import ji.v1event.EventDispatcher;
import ji.v1event.EventSink;
import ji.v1event.ProgressEvent;

public class EventsAndConversationsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final List<ProgressEvent> got = new ArrayList<ProgressEvent>();
    private final List<CorrespondenceEvent> events = new ArrayList<CorrespondenceEvent>();

    @Test
    public void progressReachesRegisteredSinksUntilRemoved() {
        EventDispatcher dispatcher = new EventDispatcher();
        EventSink sink = got::add;
        dispatcher.addEventSink(sink);
        dispatcher.addEventSink(sink);
        dispatcher.fire(new ProgressEvent(this, 4, "42"));
        dispatcher.fireEvent(new ProgressEvent(this, 1, "Loading"));
        ProgressEvent.fromSink(dispatcher).progressChanged(new ProgressEvent(this, "Burning", 70));
        assertEquals(3, got.size());
        assertEquals(4, got.get(0).getType());
        assertEquals(42, got.get(0).getProgress());
        assertEquals("Loading", got.get(1).getText());
        assertEquals(70, got.get(2).getProgress());
        assertEquals(4, got.get(2).getType());

        dispatcher.removeEventSink(sink);
        dispatcher.handleEvent(new ProgressEvent(this, 4, 100));
        assertEquals(3, got.size());
    }

    @Test
    public void textKeepsPercentUnlessNumericAndNotifiedIsPerReceiver() {
        ProgressEvent ev = new ProgressEvent(this, 17, "Opening", 30);
        ev.setMessage("Still opening");
        assertEquals(30, ev.getProgress());
        ev.setValue("55");
        assertEquals(55, ev.getProgress());
        Object a = new Object();
        ev.setNotified(a);
        assertTrue(ev.isNotified(a));
        assertFalse(ev.isNotified(new Object()));
    }

    private ConversationHandler handler(String definition) throws Exception {
        FileWriter w = new FileWriter(new File(dir.getRoot(), "redact.properties"));
        w.write(definition);
        w.close();
        return new ConversationHandler(dir.getRoot().getPath(), "test");
    }

    private static Map<String, Object> sent(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void parametersTakeDefaultsClientValuesAndHonourTheFilter() throws Exception {
        ConversationHandler h = handler("parameters=reason, scope\ndefault.reason=privacy\ndownloadFormats=application/pdf\n");
        Conversation c = h.createConversation("redact", "html", 60000L, events::add, "t");
        assertEquals("privacy", c.getValue("reason"));
        assertTrue(c.getParameters().getParameter("scope").getValues().isEmpty());
        assertNull(c.getParameters().getParameter("other"));

        c.setFilteredParameters(new HashSet<String>(java.util.Arrays.asList("scope")));
        c.setObserver("redactionId", "r1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Conversation back = h.resumeConversation(out, sent("correspondenceId", new String[] { c.getCorrespondenceId() },
                "reason", new String[] { "a", "b" }, "scope", new String[] { "x" }, "note", "n"));
        assertSame(c, back);
        List values = c.getParameterSet().getParameters();
        assertEquals(2, values.size());
        assertEquals(2, ((DocumentParameter) values.get(0)).getValues().size());
        assertEquals("b", ((ParameterValue) ((DocumentParameter) values.get(0)).getValues().get(1)).getValue());
        assertTrue(((DocumentParameter) values.get(1)).getValues().isEmpty());
        assertEquals("n", c.getValue("note"));

        assertEquals(1, events.size());
        assertEquals(5, events.get(0).getType());
        assertEquals("r1", events.get(0).getCorrespondence().getValue("redactionId"));

        c.writeResponse(null, out);
        String text = out.toString("UTF-8");
        assertTrue(text.contains("parameter.reason=a\nparameter.reason=b\n"));
        assertTrue(text.contains("downloadFormat=application%2Fpdf\n"));
        assertFalse(text.contains("scope"));
    }

    @Test
    public void endedExpiredAndUndefinedConversations() throws Exception {
        ConversationHandler h = handler("parameters=reason\n");
        try {
            h.createConversation("missing", "html", 1000L, null, null);
            fail();
        }
        catch (ConversationException e) {
            assertEquals(1703, e.getCode());
        }
        Conversation c = h.createConversation("redact", "html", 60000L, events::add, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertNull(h.resumeConversation(out, sent("correspondenceId", c.getCorrespondenceId(), "action", "cancel")));
        assertTrue(c.isCancelled());
        assertEquals(2, events.get(0).getType());
        assertNull(h.resumeConversation(out, sent("correspondenceId", c.getCorrespondenceId(), "reason", "x")));
        assertEquals("status=ended\nstatus=unknown\n", out.toString("UTF-8"));

        Conversation d = h.createConversation("redact", "html", 1L, events::add, null);
        Thread.sleep(20);
        h.expire();
        assertEquals(6, events.get(1).getType());
        assertSame(d, events.get(1).getConversation());
        h.close();
        assertEquals(2, events.size());
    }
}
