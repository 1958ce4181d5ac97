/*
 * Drives a card device through the MTCMS library from a JavaFX window. Buttons send hex command
 * strings, and the library's callbacks report device lists, connection states and messages into a
 * log area. Incoming messages are routed by reflection to the method tagged with MsgHandler whose
 * id matches the message's type, application and command bytes; fragmented data is reassembled
 * first and then routed the same way. An EMV transaction runs as a chain across handlers: the PIN
 * dialog, then a PAN request whose reply builds and sends a PIN block, then an acquirer response
 * picked in the UI. UI changes made from callbacks are posted with Platform.runLater.
 */
package com.syvivia.sample;

import com.syvivia.cmslib.MTCMS;
import com.syvivia.cmslib.MTCMSMessage;
import com.syvivia.cmslib.MTDeviceInformation;
import com.syvivia.cmslib.util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

/**
 * Implements Initializable so that FXML calls initialize once the annotated controls are injected.
 */
public class FXMLDocumentController implements Initializable {

    /**
     * The one library object for this window: commands are sent through it, and initialize assigns
     * its callbacks to methods of this controller.
     */
    private final MTCMS cmsDevice;

    /**
     * Devices from the most recent scan. It is null after a connection type change until the next
     * list arrives, and Connect and Configure look names up here.
     */
    MTDeviceInformation[] deviceList;

    /**
     * Each pair holds a label shown in cmbInfo and the command string sent for it. The label is
     * matched case-insensitively when Get Info is pressed.
     */
    private final ArrayList<Pair<String, String>> InfoList = new ArrayList<>();
    /**
     * Each pair holds a label shown in cmbResponse and the value sent back for an ARQC. The empty
     * value of "No Response" makes onMessage030783 send nothing.
     */
    private final ArrayList<Pair<String, String>> ResponseList = new ArrayList<>();

    @FXML
    private Label txtEMVDisp;

    @FXML
    private TextField txtData;
    @FXML
    private ChoiceBox<String> cmbConnectionType;
    @FXML
    private ComboBox<String> cmbDeviceList;
    @FXML
    private Button btnConnectParam;
    @FXML
    private TextArea txtLog;
    @FXML
    private ChoiceBox<String> cmbInfo;
    @FXML
    private ChoiceBox<String> cmbResponse;
    @FXML
    private ChoiceBox<String> cmbSubscription;
    @FXML
    private ChoiceBox<String> cmbMSRRequest;

    /**
     * PIN from the PIN dialog, held until the PAN reply in onMessage020501 turns it into a PIN
     * block and clears it. Empty means no PIN was entered.
     */
    private String emvPIN = "";

    /**
     * Builds only the library object and the lookup lists, since controls are injected later and
     * are first used in initialize.
     */
    public FXMLDocumentController() {
        super();
        cmsDevice = new MTCMS();

        InfoList.add(new Pair<>("Main App", "C00101C10100C20126"));
        InfoList.add(new Pair<>("Firmware", "C00101C10100C20116"));
        InfoList.add(new Pair<>("Build", "C00101C10100C20117"));
        InfoList.add(new Pair<>("Device", "C00101C10100C20114"));
        InfoList.add(new Pair<>("MAC Address", "C00101C10100C20118C40100"));
        InfoList.add(new Pair<>("IP Address", "C00101C10100C20118C40101"));
        InfoList.add(new Pair<>("CT-L2", "C00101C10100C20127"));
        InfoList.add(new Pair<>("Status", "C00101C10101C20104"));
        
        ResponseList.add(new Pair<>("Approve", "8A023030"));
        ResponseList.add(new Pair<>("Decline", "8A023035"));
        ResponseList.add(new Pair<>("QuickChip", "8A025A33"));
        ResponseList.add(new Pair<>("No Response", ""));

    }

    @FXML
    private void btnSendClicked(ActionEvent event) {
        String cmd = txtData.getText();
        sendCommand(cmd);
    }

    @FXML
    private void btnConnectClicked(ActionEvent event) {
        String selected = cmbDeviceList.getValue();
        boolean found = false;
        if (deviceList != null) {
            for (MTDeviceInformation dev : deviceList) {
                if (selected.equalsIgnoreCase(dev.Name)) {
                    cmsDevice.setAddress(dev.Address);
                    cmsDevice.setDeviceID(dev.Id);
                    found = true;
                    break;
                }
            }
        }

        // A name from the last scan supplies its stored address and ID. Otherwise the text itself,
        // as typed into the editable IP list, is used for both.
        if (found == false) {
            cmsDevice.setAddress(selected);
            cmsDevice.setDeviceID(selected);
        }
        cmsDevice.openDevice();
    }

    @FXML
    private void btnDisconnectClicked(ActionEvent event) {
        cmsDevice.closeDevice();
    }

    private void Log(String text) {
        // Posted to the FX thread so that any callback thread may log. Lines appear in the order
        // they were posted.
        Platform.runLater(() -> {
            txtLog.appendText(text + "\n");
        });
    }

    @FXML
    private void btnClearLogClicked(ActionEvent event) {
        txtLog.setText("");
    }

    @FXML
    private void btnScanClicked(ActionEvent event) {
        String selected = cmbConnectionType.getValue();
        scanDevices(selected);
    }

    @FXML
    private void btnGetInfoClicked(ActionEvent event) {
        String info = cmbInfo.getValue();
        if (info != "") {
            // The first pair whose label matches sends its command. An unknown label sends
            // nothing.
            for (Pair<String, String> p : InfoList) {
                if (p.getKey().equalsIgnoreCase(info)) {
                    sendCommand(p.getValue());
                    break;
                }
            }
        }
    }

    @FXML
    private void btnLatchClicked(ActionEvent event) {
        sendCommand("C00101C10103C20100C40100");
    }

    @FXML
    private void btnUnlatchClicked(ActionEvent event) {
        sendCommand("C00101C10103C20100C40101");
    }

    @FXML
    private void btnEMVStartClicked(ActionEvent event) {
        // Cleared so that a PIN from an earlier transaction cannot be used for this transaction's
        // PAN reply.
        emvPIN = "";

        byte[] C4 = new byte[19];
        Arrays.fill(C4, (byte) 0);
        C4[0] = 100;
        C4[1] = 2;
        C4[7] = 9;
        C4[8] = (byte) 0x99;
        C4[18] = 2;

        MTCMSMessage msg = new MTCMSMessage(1, 7, 0, 0xC4, C4); // start EMV transaction
        // Packed by MTCMSMessage and sent as hex through the byte overload of sendCommand.
        sendCommand(msg.getMessageBytes());
    }

    @FXML
    private void btnEMVCancelClicked(ActionEvent event) {
        sendCommand("C00101C10107C20104");
    }

    @FXML
    private void btnSubscribeClicked(ActionEvent event) {
        Log("[Subscribe] = True");
        sendCommand("C00101C10101C20150C4020100");
    }

    @FXML
    private void btnUnsubscribeClicked(ActionEvent event) {
        Log("[Subscribe] = False");
        sendCommand("C00101C10101C20150C4020200");
    }

    @FXML
    private void btnRequestMSRDataClicked(ActionEvent event) {
        Log("[Send MSR Card Data Request]");
        sendCommand("C00101C10104C20112");
    }

    @FXML
    private void btnConfigureConnectionClicked(ActionEvent event) {
        try {
            String selected = cmbDeviceList.getValue();
            String address = "";
            // Finds the stored address of the chosen device to prefill the dialog. With no match,
            // setConfigure is skipped.
            for (MTDeviceInformation dev : deviceList) {
                if (selected.equalsIgnoreCase(dev.Name)) {
                    address = dev.Address;
                    break;
                }
            }
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLSerialPortConfigure.fxml"));
            Pane page = loader.load();
            Scene scene = new Scene(page);
            Stage dialog = new Stage();
            dialog.setTitle("Serial Port Settings");
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.initOwner(((Node) event.getTarget()).getScene().getWindow());
            dialog.setScene(scene);
            FXMLSerialPortConfigureController ctrl = loader.getController();
            if (address!="")
                ctrl.setConfigure(address);
            // showAndWait blocks until the dialog closes, so its result can be read right after.
            dialog.showAndWait();
            if (ctrl.isConfigureOK) {
                String cfg = ctrl.getConfigure();
                Log(cfg);

                // The new settings replace the stored address, which btnConnectClicked passes to
                // setAddress on the next Connect.
                for (MTDeviceInformation dev : deviceList) {
                    if (selected.equalsIgnoreCase(dev.Name)) {
                        dev.Address = cfg;
                        break;
                    }
                }

            }
        } catch (Exception e) {
            // Any exception from loading the dialog or from the device lookups is only logged.
            Log(e.getMessage());
        }
    }

    private void scanDevices(String cType) {
        int type = MTCMS.CONNECTION_TYPE_USB;
        // A type not listed here keeps USB.
        if (cType.equalsIgnoreCase("IP")) {
            type = MTCMS.CONNECTION_TYPE_IP;
        } else if (cType.equalsIgnoreCase("USB")) {
            type = MTCMS.CONNECTION_TYPE_USB;
        } else if (cType.equalsIgnoreCase("Serial")) {
            type = MTCMS.CONNECTION_TYPE_SERIAL;
        }
        // The library's type and the scan use the same value. The list arrives later through
        // onDeviceList.
        cmsDevice.setConnectionType(type);
        cmsDevice.requestDeviceList(type);
    }

    private void cmbConnectionTypeChanged(String selected) {
        System.out.println("Select Type - " + selected);
        // The old list is dropped at once so that Connect cannot match a name from another
        // connection type.
        deviceList = null;
        cmbDeviceList.getItems().clear();

        // Only IP lets the address be typed, and only Serial enables the port settings button.
        if (selected.equalsIgnoreCase("IP")) {
            cmbDeviceList.setEditable(true);
            btnConnectParam.disableProperty().set(true);

        } else if (selected.equalsIgnoreCase("USB")) {
            cmbDeviceList.setEditable(false);
            btnConnectParam.disableProperty().set(true);

        } else if (selected.equalsIgnoreCase("Serial")) {
            cmbDeviceList.setEditable(false);
            btnConnectParam.disableProperty().set(false);
        }
        scanDevices(selected);
        Log("ConnectionType changed to " + selected);

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Log("[Disconnected]");
        InfoList.forEach((x) -> cmbInfo.getItems().add(x.getKey()));
        cmbInfo.setValue("Main App");
        
        ResponseList.forEach((x) -> cmbResponse.getItems().add(x.getKey()));
        cmbResponse.setValue("Approve");

        // Callbacks are assigned here, after FXML injection, because their handlers touch
        // controls.
        cmsDevice.onLibLoaded = this::onLibLoaded;

        cmbConnectionType.getItems().addAll("USB", "IP", "Serial");

        // Added before the first setValue so that the initial USB choice also runs
        // cmbConnectionTypeChanged and its scan.
        cmbConnectionType.getSelectionModel().selectedIndexProperty().addListener(
                (observable, oldValue, newValue) -> cmbConnectionTypeChanged(cmbConnectionType.getItems().get(newValue.intValue())));

        // Set before that first selection, so the list from the scan it starts has a receiver.
        cmsDevice.onDeviceList = this::onDeviceList;

        cmbConnectionType.setValue("USB");

        cmsDevice.onDeviceConnectionStateChanged = this::onDeviceConnectionStateChanged;
        cmsDevice.onDeviceDataString = this::onDeviceDataString;
        cmsDevice.onDeviceNotificationMessage = this::onDeviceMessage;
        // Notifications and command responses go to the same reflective dispatcher.
        cmsDevice.onDeviceResponseMessage = this::onDeviceMessage;

    }

    // event handlers
    public void onDeviceList(int connectionType, MTDeviceInformation[] devices) {
        // The first name found is preselected, so Connect works without picking one by hand. The
        // library may report on its own thread, so the list is filled on the FX thread, anew.
        Platform.runLater(() -> {
            deviceList = devices;
            cmbDeviceList.getItems().clear();
            for (int i = 0; i < devices.length; i++) {
                cmbDeviceList.getItems().add(deviceList[i].Name);
            }
            if (devices.length > 0) {
                cmbDeviceList.setValue(deviceList[0].Name);
            }
        });
    }

    public void onDeviceConnectionStateChanged(int state) {
        Log("connection state :" + state);
        // On state 3 the device is subscribed as if Subscribe were pressed. That handler never
        // reads the null event.
        if (state == 3) {
            btnSubscribeClicked(null);
        }
    }

    public void onLibLoaded(int status) {
        Log("onLibLoaded :" + status);
    }

    public void onDeviceDataString(String data) {
        Log("[Device Data]");
        Log(data);
    }

    public void onDeviceMessage(MTCMSMessage message) {
        // Three bytes become six uppercase hex digits: type 3, application 1 and command 0x10 give
        // "030110", the big-block handler.
        String messageId = String.format("%02X%02X%02X",
                message.getMessageType(), message.getApplicationID(), message.getCommandID());

        // dispatch to the method annotated with the matching message id
        Method[] methods = FXMLDocumentController.class.getDeclaredMethods();
        // getDeclaredMethods includes private handlers such as onMessage030110. The first id match
        // is invoked with the result code and data, and a message with no matching handler is
        // dropped without a log.
        for (Method m : methods) {
            if (m.isAnnotationPresent(MsgHandler.class)) {
                MsgHandler handler = m.getAnnotation(MsgHandler.class);
                if (handler.id().equalsIgnoreCase(messageId)) {
                    try {
                        m.invoke(this, message.getResultCode(), message.getData());
                        return;
                    } catch (Throwable ex) {
                        // A handler's exception arrives here wrapped by invoke, and dispatch stops
                        // after logging it.
                        Log("Error in processing message " + messageId + " - " + ex.getMessage());
                        return;
                    }
                }
            }
        }

    }

    /**
     * Declared total size of the block being reassembled, taken from packet 0.
     */
    private int bigBlockLength;
    /**
     * Maps each packet number to its (payload length, payload bytes) for the current block. It is
     * null until the first packet 0 arrives.
     */
    private Map<Integer, Pair<Integer, byte[]>> bigBlockBuffer;

    @MsgHandler(id = "030110")
    private void onMessage030110(int resultCode, byte[] data) {
        if (resultCode == 0) {
            try {
                // Little-endian 16-bit packet number and length. The masks drop sign extension, so
                // bytes 0x34, 0x82 give 0x34 + 0x8200 = 33332.
                int pn = (data[0] & 0xFF) + ((data[1] * 256) & 0xFF00);
                int pl = (data[2] & 0xFF) + ((data[3] * 256) & 0xFF00);

                // Payload after the 4-byte header. For packet 0, its first four bytes hold the
                // total length.
                byte[] blockData = Arrays.copyOfRange(data, 4, data.length);
                if (pn == 0) {
                    // Little-endian 32-bit total: bytes 10 01 00 00 give 0x110 = 272.
                    int dataLength = (data[4] & 0xFF) + ((data[5] << 8) & 0xFF00) + ((data[6] << 16) & 0xFF0000) + ((data[7] << 24) & 0xFF000000);
                    bigBlockLength = dataLength;
                    // Packet 0 starts a new block and discards any partial one.
                    bigBlockBuffer = new HashMap<>();
                } else {
                    if (bigBlockBuffer != null) {
                        // A repeated packet number replaces its earlier entry, so it is not
                        // counted twice.
                        bigBlockBuffer.put(pn, new Pair<>(pl, blockData));
                    }
                    // Completion is judged only by the summed declared lengths, not by which
                    // numbers arrived. If packet 0 never came, bigBlockBuffer is null here and the
                    // exception is logged below.
                    int total = 0;
                    for (Integer index : bigBlockBuffer.keySet()) {
                        Pair<Integer, byte[]> block = bigBlockBuffer.get(index);
                        total += block.getKey();
                    }

                    // Each block's declared length is copied at the running offset in the map's
                    // key order, and the whole is then parsed as one message.
                    if (total == bigBlockLength) {
                        total = 0;
                        byte[] bigBlock = new byte[bigBlockLength];
                        for (Integer index : bigBlockBuffer.keySet()) {
                            Pair<Integer, byte[]> block = bigBlockBuffer.get(index);
                            Log("[Big Block Data Concat-]" + index);
                            System.arraycopy(block.getValue(), 0, bigBlock, total, block.getKey());
                            total += block.getKey();
                        }

                        MTCMSMessage msg = new MTCMSMessage(bigBlock);
                        // Dispatched again through onDeviceMessage on the FX thread, so the inner
                        // message reaches its own handler.
                        Platform.runLater(() -> {
                            onDeviceMessage(msg);
                        });
                    } else if (total > bigBlockLength) {
                        // An overshoot is only logged. The buffer stays until the next packet 0
                        // resets it.
                        Log("Big block buffer failure");

                    }
                }
            } catch (Exception e) {
                Log("[Big block data error] - " + e.getMessage());
            }
        } else {
            Log("[Big block data failed! ("+resultCode+")]");
        }

    }

    @MsgHandler(id = "020014")
    public void onMessage020014(int resultCode, byte[] data) {
        // new String(byte[]) decodes the data with the platform default charset, as do the other
        // text handlers.
        Log("Device :" + new String(data));
    }

    @MsgHandler(id = "020016")
    public void onMessage020016(int resultCode, byte[] data) {
        Log("Firmware Version :" + new String(data));
    }

    @MsgHandler(id = "020017")
    public void onMessage020017(int resultCode, byte[] data) {
        Log("Build :" + new String(data));
    }

    @MsgHandler(id = "020018")
    public void onMessage020018(int resultCode, byte[] data) {
        // The first byte picks the label, 0 for MAC and anything else for IP. The rest is the
        // address text.
        byte netInfoType = data[0];
        String address = new String(Arrays.copyOfRange(data, 1, data.length));
        Log((netInfoType == 0 ? "MAC Address: " : "IP Address: ") + address);
    }

    @MsgHandler(id = "020026")
    public void onMessage020026(int resultCode, byte[] data) {
        Log("Main App :" + new String(data));
    }

    @MsgHandler(id = "020028")
    public void onMessage020028(int resultCode, byte[] data) {
        Log("Serial Number :" + new String(data));
    }

    @MsgHandler(id = "020027")
    public void onMessage020027(int resultCode, byte[] data) {
        Log("CT-L2 Version :" + new String(data));
    }

    @MsgHandler(id = "020104")
    public void onMessage020104(int resultCode, byte[] data) {
        // DF51 and DF52 are read from the parsed TLV list, and 030104 reuses this same logic.
        List<HashMap<String, String>> tlvs = util.parseTLVData(data, false, "");
        String devStatus = util.getTagValue(tlvs, "DF51");
        String keyStatus = util.getTagValue(tlvs, "DF52");
        Log("Device status : " + devStatus);
        Log("Certificate and Key status : " + keyStatus);
    }

    @MsgHandler(id = "030104")
    public void onMessage030104(int resultCode, byte[] data) {
        onMessage020104(resultCode, data);
    }

    @MsgHandler(id = "020412")
    public void onMessage020412(int resultCode, byte[] data) {
        // On failure, only the first data byte is logged.
        if (resultCode != 0) {
            Log("CARD DATA ERROR : " + data[0]);
            return;
        }
        // Every TLV is logged, and then the named tags are picked out for a labelled summary.
        List<HashMap<String, String>> tlvs = util.parseTLVData(data, false, "");
        for (HashMap<String, String> h : tlvs) {
            String tag = h.get("tag");
            String len = h.get("len");
            String value = h.get("value");
            Log(tag + "[" + len + "]" + value);
        }

        String dfdf31 = util.getTagValue(tlvs, "DFDF31");
        String dfdf33 = util.getTagValue(tlvs, "DFDF33");
        String dfdf35 = util.getTagValue(tlvs, "DFDF35");

        Log("Masked Track1=" + dfdf31);
        Log("Masked Track2=" + dfdf33);
        Log("Masked Track3=" + dfdf35);

        String dfdf36 = util.getTagValue(tlvs, "DFDF36");
        String dfdf38 = util.getTagValue(tlvs, "DFDF38");
        String dfdf3a = util.getTagValue(tlvs, "DFDF3A");

        Log("Track1 Status=" + dfdf36);
        Log("Track2 Status=" + dfdf38);
        Log("Track3 Status=" + dfdf3a);

        String dfdf43 = util.getTagValue(tlvs, "DFDF43");
        String dfdf56 = util.getTagValue(tlvs, "DFDF56");
        String dfdf4f = util.getTagValue(tlvs, "DFDF4f");
        String dfdf51 = util.getTagValue(tlvs, "DFDF51");
        String dfdf59 = util.getTagValue(tlvs, "DFDF59");

        Log("MagnePrint Status=" + dfdf43);
        Log("KSN=" + dfdf56);
        Log("Card Encode Type=" + dfdf4f);
        Log("Encryption Type=" + dfdf51);
        Log("Encrypted Data=" + dfdf59);
    }

    @MsgHandler(id = "030140")
    public void onMessage030140(int resultCode, byte[] data) {
        // The two bytes are shown together in hex and then each in decimal.
        Log(String.format("Card Status=[%02X%02X]", data[0], data[1]));
        Log(String.format("Card Present=[%d]", data[0]));
        Log(String.format("Card Type=[%d]", data[1]));
    }

    @MsgHandler(id = "030411")
    public void onMessage030411(int resultCode, byte[] data) {
        Log(String.format("MSR Card Type=[%d]", data[0]));
        Log(String.format("MSR in white list=[%d]", data[1]));
        Log(String.format("PAN in white liste=[%d]", data[2]));
        // Runs on the FX thread because it reads cmbMSRRequest. With Auto selected, card data is
        // requested as soon as this notice arrives.
        Platform.runLater(() -> {
            if (cmbMSRRequest.getValue().equalsIgnoreCase("Auto")) {
                btnRequestMSRDataClicked(null);
            }

        });
    }

    @MsgHandler(id = "030781")
    public void onMessage030781(int resultCode, byte[] data) {
        String text = new String(data);
        Log("[Display] :" + text);
        Platform.runLater(() -> {
            txtEMVDisp.setText(text);
        });
    }

    @MsgHandler(id = "030782")
    public void onMessage030782(int resultCode, byte[] data) throws IOException {
        byte selectType = data[0];
        byte timeout = data[1];

        String text = new String(Arrays.copyOfRange(data, 2, data.length));
        Log("[User Select] :" + text);

        // NUL separates the title from the choices: "Menu\0A\0B" gives the title "Menu" and the
        // choices A and B. With no separator, nothing is shown.
        String[] items = text.split("\0");
        if (items.length > 1) {
            Platform.runLater(() -> {
                try {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLUserSelect.fxml"));
                    Pane page = loader.load();
                    Scene scene = new Scene(page);
                    Stage dialog = new Stage();
                    dialog.setTitle(items[0]);
                    dialog.initModality(Modality.WINDOW_MODAL);
                    dialog.initOwner(txtEMVDisp.getScene().getWindow());
                    dialog.setScene(scene);
                    FXMLUserSelectController ctrl = loader.getController();
                    // The dialog receives the library object along with the choices after the
                    // title.
                    ctrl.setContext(cmsDevice, Arrays.copyOfRange(items, 1, items.length));

                    // show() rather than showAndWait, so this runLater task returns at once.
                    dialog.show();

                } catch (Exception e) {
                    Log(e.getMessage());
                }
            });
        }
    }

    @MsgHandler(id = "030788")
    public void onMessage030788(int resultCode, byte[] data) throws IOException {
        Log("[User PIN Entry]");
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLPINEntry.fxml"));
                Pane page = loader.load();
                Scene scene = new Scene(page);
                Stage dialog = new Stage();
                dialog.setTitle("PIN Entry");
                dialog.initModality(Modality.WINDOW_MODAL);
                dialog.initOwner(txtEMVDisp.getScene().getWindow());
                dialog.setScene(scene);
                FXMLPINEntryController ctrl = loader.getController();
                ctrl.setContext(cmsDevice);
                // An accepted PIN goes to onEMVPIN, which stores it and asks for the PAN. That
                // reply lands in onMessage020501.
                ctrl.onPINAccepted = this::onEMVPIN;
                dialog.show();

            } catch (Exception e) {
                Log(e.getMessage());
            }
        });

    }

    @MsgHandler(id = "020501")
    public void onMessage020501(int resultCode, byte[] data) {

        String PAN = "";
        // Format byte 1 drops the final byte from the PAN text and 2 keeps all of it; both skip
        // the second byte. Any other value leaves the PAN empty.
        if (data[0] == 1) {
            PAN = new String(Arrays.copyOfRange(data, 2, data.length - 1));

        } else if (data[0] == 2) {
            PAN = new String(Arrays.copyOfRange(data, 2, data.length));
        }

        if (PAN.length() > 0 && PAN.length() < 12) {
            // A PAN of 1 to 11 digits is right-padded with zeros to 12, so "12345" becomes
            // "123450000000".
            PAN = (PAN + "000000000000").substring(0, 12);
        }

        Log("[PAN] :" + PAN);

        if (emvPIN.isEmpty() == false) {
            // Sixteen nibbles: a control value, the PIN length, then 14 PIN digits padded with
            // random digits from 0 to 9.
            byte[] bPIN = new byte[16];

            for (int i = 0; i < 14; i++) {
                if (i < emvPIN.length()) {
                    bPIN[2 + i] = (byte) Character.getNumericValue(emvPIN.charAt(i));
                } else {
                    bPIN[2 + i] = (byte) ((new SecureRandom()).nextInt(99) % 10);
                }
            }
            // A 4-digit PIN gives byte 1 = 4. Byte 0 is 3 when a PAN is known and 1 when it is
            // not.
            bPIN[1] = (byte) (emvPIN.length());
            bPIN[0] = PAN.isEmpty() ? (byte) 1 : (byte) 3;

            byte[] bPAN = new byte[16];
            // The 12 rightmost PAN digits but the check digit (the first 12 of a shorter PAN) go in
            // positions 4 to 15. Positions 0 to 3 stay zero, so the PIN field's first four nibbles
            // pass through the XOR unchanged.
            int first = Math.max(0, PAN.length() - 13);
            // For a 16-digit PAN, first is 3, so indices 3 to 14 are used.
            for (int i = 0; i < 12 && first + i < PAN.length(); i++) {
                bPAN[4 + i] = (byte) (Character.getNumericValue(PAN.charAt(first + i)));
            }

            // XOR PIN field and PAN field into the PIN block hex digits
            char [] block0 =new char[16];
            for (int i=0;i < 16; i++) {
                // Each nibble becomes one lowercase hex character. With PIN "1234" and PAN
                // 5999990000001234, the block starts "3412", and position 4 is 3 XOR 9 = a.
                block0[i]=Character.forDigit(bPIN[i] ^ bPAN[i], 16);
            }            
            String isoBlock = new String(block0);
            
            // DF45 "00" and the PIN block in DF53 are wrapped in E0 and sent. The PIN is then
            // cleared, so each PIN is used once.
            String df45 = util.makeTLV("DF45", "00");
            String df53 = util.makeTLV("DF53", isoBlock);

            String E0 = util.makeTLV("E0", df45 + df53);

            sendCommand("C00102C10107C20188C30100" + E0);

            emvPIN = "";
        } else {
            // With no PIN stored, only DF45 "05" is sent inside E0.
            String df45 = util.makeTLV("DF45", "05");
            String E0 = util.makeTLV("E0", df45);
            sendCommand("C00102C10107C20188C30100" + E0);
        }

    }

    @MsgHandler(id = "030783")
    public void onMessage030783(int resultCode, byte[] data) {
        Log("[ARQC]");
        Log(util.getHexString(data));
        Log("");

        // The first two bytes are skipped before TLV parsing.
        List<HashMap<String, String>> tlvs = util.parseTLVData(Arrays.copyOfRange(data, 2, data.length), false, "");
        for (HashMap<String, String> h : tlvs) {
            String tag = h.get("tag");
            String len = h.get("len");
            String value = h.get("value");
            Log(tag + "[" + len + "]" + value);
        }

        String responseTag = cmbResponse.getValue();
        String response = "";
        // With no break, the last matching label wins. An unknown label leaves the response empty,
        // and nothing is sent.
        for (Pair<String, String> p : ResponseList) {
            if (p.getKey().equalsIgnoreCase(responseTag)) {
                response = p.getValue();
            }
        }
        if (response.isEmpty() == false) {
            // Three tags from the request are echoed back. The nesting is C4 holding F9, which
            // holds those tags and FA, which holds 70 with the chosen value.
            String dfdf54 = util.makeTLV("DFDF54", util.getTagValue(tlvs, "DFDF54"));
            String dfdf55 = util.makeTLV("DFDF55", util.getTagValue(tlvs, "DFDF55"));
            String dfdf25 = util.makeTLV("DFDF25", util.getTagValue(tlvs, "DFDF25"));
            String tag70 = util.makeTLV("70", response);
            String fa = util.makeTLV("FA", tag70);
            String f9 = util.makeTLV("F9", dfdf54 + dfdf55 + dfdf25 + fa);

            String c4 = util.makeTLV("C4", f9);

            Log("[Sending Acquirer Response]");
            sendCommand("C00101C10107C20103" + c4);
        }
    }

    @MsgHandler(id = "030784")
    public void onMessage030784(int resultCode, byte[] data) {
        Log("[Batch Data]");
        Log(util.getHexString(data));
        Log("");

        // A first byte of 1 adds a signature note to the display. The TLVs start after three
        // header bytes.
        if (data[0] == 1) {
            Platform.runLater(() -> {
                String curText = txtEMVDisp.getText();
                txtEMVDisp.setText(curText + "\nSignature Required");
            });
        }

        List<HashMap<String, String>> tlvs = util.parseTLVData(Arrays.copyOfRange(data, 3, data.length), false, "");
        for (HashMap<String, String> h : tlvs) {
            String tag = h.get("tag");
            String len = h.get("len");
            String value = h.get("value");
            Log(tag + "[" + len + "]" + value);
        }
    }

    private void onEMVPIN(String PIN) {
        Log("User ENTER PIN");
        // Stored until the PAN arrives, because the PIN block needs both.
        emvPIN = PIN;

        Log("[Request PAN:]");
        sendCommand("C00101C10105C20101");
    }

    private void sendCommand(String cmd) {
        // Empty strings are dropped without logging.
        if (cmd.length() > 0) {
            Log("[Sending Command]");
            Log(cmd);
            cmsDevice.sendDataString(cmd);
        }
    }

    private void sendCommand(byte[] cmd) {
        // The command is logged here as hex and again by the string overload.
        if (cmd.length > 0) {
            String strCmd = "";
            for (byte c : cmd) {
                // Each byte becomes two uppercase hex digits, so a negative byte such as (byte) 0x99 gives "99".
                strCmd += String.format("%02X", c);
            }
            Log(strCmd);
            sendCommand(strCmd);
        }
    }

}
