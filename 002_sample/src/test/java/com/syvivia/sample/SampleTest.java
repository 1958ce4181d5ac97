/*
 * Opens the sample's main window through Main.start before each test and drives it as a user
 * would, firing buttons found by their text and setting choice boxes, then reads the log area and
 * labels. Every UI step runs through fx, which also waits out two empty runnables, so log lines
 * the step posted with runLater are in place before an assertion reads them. Dialogs are found by
 * polling the open windows for their title. After each test Disconnect is fired and every window
 * hidden, so each test gets a fresh window.
 */
package com.syvivia.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the main window as Main opens it, over the stand-in of stubs/ answering from
 * stubs/device.txt.
 */
public class SampleTest {

    /**
     * Set on the FX thread by openWindow; node and log look up controls under it.
     */
    private Parent root;

    @BeforeClass
    public static void startFX() {
        // Without this, hiding every window in closeWindows would end the FX platform that later
        // tests still need.
        Platform.setImplicitExit(false);
        // Started once per class; the empty runnable is there only because startup needs one.
        Platform.startup(() -> { });
    }

    @Before
    public void openWindow() throws Exception {
        // A Stage has to be made on the FX thread, so the whole setup runs inside fx.
        fx(() -> {
            try {
                Stage stage = new Stage();
                new Main().start(stage);
                root = stage.getScene().getRoot();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @After
    public void closeWindows() throws Exception {
        // Closes any connection the test left open; click fails if the window has no Disconnect
        // button.
        fx(() -> click(root, "Disconnect"));
        // Copied first, because hiding a window removes it from the live list being iterated.
        fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /** Runs r on the FX thread, then lets the log lines that it queued reach the log. */
    private static void fx(Runnable r) throws Exception {
        // runLater keeps order, so the two empty steps run only after everything r posted, such as
        // a log line added from a callback.
        for (Runnable step : new Runnable[] { r, () -> { }, () -> { } }) {
            CountDownLatch done = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    step.run();
                } finally {
                    // Counted down even when the step throws, so the test thread is not held for
                    // the whole timeout.
                    done.countDown();
                }
            });
            // A step that does not finish within 10 seconds fails the test instead of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    private static void click(Parent parent, String text) {
        // Every Button carries the button style class; the first one whose text matches exactly is
        // fired.
        for (Node n : parent.lookupAll(".button")) {
            if (text.equals(((Button) n).getText())) {
                ((Button) n).fire();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The root of the showing window with this title, waited for. */
    private static Parent dialog(String title) throws Exception {
        Parent[] found = new Parent[1];
        // Up to 100 fx rounds, so a dialog opened by an earlier queued action has time to show;
        // returns null if it never does.
        for (int i = 0; i < 100 && found[0] == null; i++) {
            fx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && title.equals(((Stage) w).getTitle()))
                    .forEach(w -> found[0] = w.getScene().getRoot()));
        }
        return found[0];
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T node(String id) {
        // Looks up by CSS id; the unchecked cast lets callers pick the control type, and a missing
        // id gives null.
        return (T) root.lookup("#" + id);
    }

    private String log() {
        return this.<TextArea>node("txtLog").getText();
    }

    @Test
    public void startScansAndPreselectsTheFirstReader() {
        ComboBox<String> list = node("cmbDeviceList");
        // The log is the failure message, so a failed check shows the whole log.
        assertTrue(log(), log().startsWith("[Disconnected]\nConnectionType changed to USB\n"));
        assertEquals("Reader USB", list.getValue());
        assertEquals("Approve", this.<ChoiceBox<String>>node("cmbResponse").getValue());
    }

    @Test
    public void connectionTypeClearsRescansAndEnablesItsControls() throws Exception {
        ComboBox<String> list = node("cmbDeviceList");
        fx(() -> this.<ChoiceBox<String>>node("cmbConnectionType").setValue("IP"));
        // Switching type clears the list and rescans, leaving the single IP reader.
        assertEquals(1, list.getItems().size());
        assertEquals("Reader IP", list.getValue());
        // IP makes the list editable and disables btnConnectParam; Serial reverses both.
        assertTrue(list.isEditable());
        assertTrue(node("btnConnectParam").isDisabled());

        fx(() -> this.<ChoiceBox<String>>node("cmbConnectionType").setValue("Serial"));
        assertEquals("Reader Serial", list.getValue());
        assertFalse(list.isEditable());
        assertFalse(node("btnConnectParam").isDisabled());
        assertTrue(log().contains("ConnectionType changed to Serial"));

        // the stand-in reports the list on a thread of its own; the list changes on the FX thread
        ArrayList<Boolean> onFX = new ArrayList<>();
        list.getItems().addListener(
                (ListChangeListener<String>) c -> onFX.add(Platform.isFxApplicationThread()));
        fx(() -> click(root, "Scan"));
        // Non-empty proves the scan changed the list; no false proves every change was on the FX
        // thread.
        assertFalse(onFX.isEmpty());
        assertFalse(onFX.contains(false));
    }

    @Test
    public void connectSubscribesAndTheSessionRuns() throws Exception {
        fx(() -> click(root, "Connect"));
        String log = log();
        // Connecting subscribes by itself: a request to application 1, command 0x50, with data
        // 0100.
        assertTrue(log, log.contains("connection state :3\n[Subscribe] = True\n[Sending Command]\nC00101C10101C20150C4020100"));
        // Card status comes as a notification (type 03) with command 0x40.
        assertTrue(log, log.contains("[Device Data]\nC00103C10101C20140C4020102\nCard Status=[0102]"));
        // the MSR notice asks for the card data in Auto mode
        assertTrue(log, log.contains("MSR Card Type=[1]"));
        assertTrue(log, log.contains("Masked Track2=3B353939393939303030303030313233343D323931323F"));
        // Logged entries read tag, length in brackets, then value.
        assertTrue(log, log.contains("DFDF4F[1]00"));

        fx(() -> click(root, "Latch"));
        // Latch sends application 3, command 0, with one zero data byte; the reply carries result
        // C3 00.
        assertTrue(log().contains("C00101C10103C20100C40100\n[Device Data]\nC00102C10103C20100C30100"));
        fx(() -> click(root, "Unsubscribe"));
        assertTrue(log().contains("[Subscribe] = False"));
        fx(() -> click(root, "EMV Cancel"));
        assertEquals("CANCELLED", this.<Label>node("txtEMVDisp").getText());
        fx(() -> click(root, "Disconnect"));
        // Disconnect ends the log with state 0.
        assertTrue(log().endsWith("connection state :0\n"));
        fx(() -> click(root, "Clear Log"));
        assertEquals("", log());
    }

    @Test
    public void getInfoLogsTheDecodedReplies() throws Exception {
        fx(() -> click(root, "Connect"));
        // Each pair is a cmbInfo choice and the line its reply must end the log with.
        String[][] infos = {
            { "Main App", "Main App :MainApp 1.00" }, { "Firmware", "Firmware Version :1.2.3" },
            { "Build", "Build :Build 42" }, { "Device", "Device :Stand-in Reader" },
            { "MAC Address", "MAC Address: 00:11:22:33:44:55" }, { "IP Address", "IP Address: 127.0.0.1" },
            { "CT-L2", "CT-L2 Version :CTL2 1.0" }, { "Status", "Certificate and Key status : 00" } };
        for (String[] info : infos) {
            // Selection and click share one fx step, so the click reads the new choice.
            fx(() -> {
                this.<ChoiceBox<String>>node("cmbInfo").setValue(info[0]);
                click(root, "Get Info");
            });
            assertTrue(info[1], log().endsWith(info[1] + "\n"));
        }
    }

    @Test
    public void sendSkipsAnEmptyCommandAndJoinsBigBlocks() throws Exception {
        fx(() -> click(root, "Connect"));
        fx(() -> click(root, "Clear Log"));
        fx(() -> click(root, "Send"));
        // An empty data field sends nothing and logs nothing.
        assertEquals("", log());

        fx(() -> {
            // Raw hex with no data TLV: application 0, command 0x28.
            this.<TextField>node("txtData").setText("C00101C10100C20128");
            click(root, "Send");
        });
        assertTrue(log().endsWith("Serial Number :SN0001\n"));

        fx(() -> {
            this.<TextField>node("txtData").setText("C00101C10101C20110");
            click(root, "Send");
        });
        // The reply to command 0x10 is logged in two joined blocks before its decoded fields.
        assertTrue(log(), log().endsWith("[Big Block Data Concat-]1\n[Big Block Data Concat-]2\n"
                + "Device status : 01\nCertificate and Key status : 02\n"));
    }

    /** Runs a transaction up to the PIN dialog, whose root it gives. */
    private Parent startEMVUpToThePIN(String response) throws Exception {
        fx(() -> click(root, "Connect"));
        fx(() -> {
            // The cmbResponse choice decides whether an acquirer response is sent later.
            this.<ChoiceBox<String>>node("cmbResponse").setValue(response);
            click(root, "EMV Start");
        });
        assertEquals("PRESENT CARD", this.<Label>node("txtEMVDisp").getText());
        Parent choice = dialog("Choose");
        fx(() -> click(choice, "Credit"));
        // Choosing Credit sends a request to application 7, command 0x88, with data 00.
        assertTrue(log(), log().contains("C00103C10107C20188C40100"));
        return dialog("PIN Entry");
    }

    @Test
    public void emvTransactionWithPINAndApproval() throws Exception {
        Parent pin = startEMVUpToThePIN("Approve");
        fx(() -> {
            ((TextField) pin.lookup("#txtPIN")).setText("1234");
            click(pin, "OK");
        });
        String log = log();
        // The 0x88 answer is a response with result 00 and an E0 TLV holding DF45 00 and a DF53
        // value.
        assertTrue(log, log.contains("[PAN] :5999990000001234\n[Sending Command]\nC00102C10107C20188C30100E00FDF450100DF53083412ad"));
        assertTrue(log, log.contains("DFDF25[6]534E30303031"));
        // The acquirer response is command 0x03; its C4 data is one F9 TLV of 35 bytes holding
        // DFDF54, DFDF55, DFDF25 and FA, which wraps 70 and 8A.
        assertTrue(log, log.contains("[Sending Acquirer Response]\n[Sending Command]\nC00101C10107C20103C425F923"
                + "DFDF54080102030405060708DFDF550182DFDF2506534E30303031FA0670048A023030\n"));
        assertTrue(log, log.contains("[Batch Data]"));
        assertEquals("APPROVED\nSignature Required", this.<Label>node("txtEMVDisp").getText());
    }

    @Test
    public void emvTransactionWithoutPINOrResponse() throws Exception {
        Parent pin = startEMVUpToThePIN("No Response");
        // OK with the PIN field left empty is accepted.
        fx(() -> click(pin, "OK"));
        String log = log();
        // An E0 of 4 bytes holds DF45 05 alone, with no DF53.
        assertTrue(log, log.contains("C00102C10107C20188C30100E004DF450105\n"));
        assertTrue(log, log.contains("[ARQC]"));
        // With No Response chosen, the ARQC is logged but no acquirer response goes out.
        assertFalse(log, log.contains("[Sending Acquirer Response]"));
    }

    @Test
    public void pinDialogRefusesOtherThanFourToEightDigitsAndReportsCancel() throws Exception {
        Parent pin = startEMVUpToThePIN("No Response");
        fx(() -> {
            ((TextField) pin.lookup("#txtPIN")).setText("12a");
            click(pin, "OK");
        });
        // A bad PIN is refused inside the dialog: its field is cleared, the dialog stays open and
        // nothing is logged.
        assertEquals("PIN is 4-8 digits", ((Label) pin.lookup("#txtInfo")).getText());
        assertEquals("", ((TextField) pin.lookup("#txtPIN")).getText());
        assertTrue(pin.getScene().getWindow().isShowing());
        assertFalse(log().contains("User ENTER PIN"));

        fx(() -> click(pin, "Cancel"));
        assertFalse(pin.getScene().getWindow().isShowing());
        // the reader answers the cancel report
        assertTrue(log(), log().contains("[ARQC]"));
    }

    @Test
    public void serialSettingsAreReadAndWrittenBack() throws Exception {
        fx(() -> this.<ChoiceBox<String>>node("cmbConnectionType").setValue("Serial"));
        // the dialog is shown and waited for, so its click is not waited for here
        Platform.runLater(() -> click(root, "Connection Settings"));
        Parent settings = dialog("Serial Port Settings");
        fx(() -> {
            ((ChoiceBox<String>) settings.lookup("#cmbParity")).setValue("EVEN");
            ((ChoiceBox<String>) settings.lookup("#cmbEndingByte")).setValue("LF (0x0A)");
            click(settings, "OK");
        });
        // PARITY and ENDINGBYTE come from the two changes; ENDINGBYTE holds the hex byte of the
        // chosen label.
        String cfg = "SERIAL://PORT=/dev/ttyS0,BAUDRATE=115200,DATABITS=8,PARITY=EVEN,STOPBITS=1,"
                + "STARTINGBYTE=NONE,ENDINGBYTE=0A,CRCMODE=0";
        assertTrue(log(), log().endsWith(cfg + "\n"));

        // the stored setting is parsed when the dialog opens again; Cancel keeps it
        Platform.runLater(() -> click(root, "Connection Settings"));
        Parent again = dialog("Serial Port Settings");
        // Both choices come back from the stored string.
        assertEquals("EVEN", ((ChoiceBox<String>) again.lookup("#cmbParity")).getValue());
        assertEquals("LF (0x0A)", ((ChoiceBox<String>) again.lookup("#cmbEndingByte")).getValue());
        fx(() -> click(again, "Cancel"));
        // Cancel logs nothing, so the saved string is still the last line.
        assertTrue(log().endsWith(cfg + "\n"));
    }
}
