package com.syvivia.sample;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class FXMLSerialPortConfigureController implements Initializable {

    /**
     * Set true only by OK and false by Cancel; the field starts false, so closing the window
     * without either button reads as not confirmed.
     */
    public boolean isConfigureOK = false;

    private final String PREFIX = "SERIAL://";
    private final String PORT_KEY = "PORT";
    private final String BAUDRATE_KEY = "BAUDRATE";
    private final String PARITY_KEY = "PARITY";
    private final String DATABITS_KEY = "DATABITS";
    private final String STOPBITS_KEY = "STOPBITS";
    private final String STARTINGBYTE_KEY = "STARTINGBYTE";
    private final String ENDINGBYTE_KEY = "ENDINGBYTE";
    private final String CRCMODE_KEY = "CRCMODE";

    @FXML
    private ChoiceBox<String> cmbBaudRate;
    @FXML
    private ChoiceBox<String> cmbDataBits;
    @FXML
    private ChoiceBox<String> cmbParity;
    @FXML
    private ChoiceBox<String> cmbStopBits;
    @FXML
    private ChoiceBox<String> cmbStartingByte;
    @FXML
    private ChoiceBox<String> cmbEndingByte;
    @FXML
    private TextField txtStartingByte;
    @FXML
    private TextField txtEndingByte;
    @FXML
    private CheckBox chkCRCMode;

    private String prefix = PREFIX;
    private String port = "";
    private String baudrate = "";
    private String databits = "";
    private String stopbits = "";
    private String parity = "";
    private String startingbyte = "";
    private String endingbyte = "";
    private String crcmode = "";

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void setConfigure(String configure) {
        // Keys and values are upper-cased here, so values reach the controls upper-case and "NONE"
        // compares equal directly. The port keeps its case.
        String uCfg = configure.toUpperCase();
        // The prefix test is case-insensitive; a string without it leaves every control unchanged.
        if (!uCfg.startsWith(PREFIX)) return;

        String cfg = configure.substring(PREFIX.length());
        String[] options = cfg.split(",");

        for (String opt: options) {
            // Trimming and upper-casing let "baudrate=9600" match BAUDRATE_KEY; an unknown key
            // falls through the switch and is skipped.
            String[] kv = opt.trim().toUpperCase().split("=");

            switch (kv[0]) {
                // PORT is the one key kept as text rather than put into a control, stored
                // untrimmed and in its original case.
                case PORT_KEY:
                    // Keeps the whole "PORT=..." option for getConfigure
                    port = opt;
                    break;
                case BAUDRATE_KEY:
                    cmbBaudRate.setValue(kv[1]);
                    break;
                case DATABITS_KEY:
                    cmbDataBits.setValue(kv[1]);
                    break;
                case PARITY_KEY:
                    cmbParity.setValue(kv[1]);
                    break;
                case STOPBITS_KEY:
                    cmbStopBits.setValue(kv[1]);
                    break;
                case STARTINGBYTE_KEY:
                    // NONE stays as it is, 0X02 or 02 pick the STX entry, and any other value
                    // picks CUSTOM and is copied into the text field, e.g. "7E" gives CUSTOM with
                    // text "7E".
                    if (kv[1].equalsIgnoreCase("NONE")) {
                        cmbStartingByte.setValue(kv[1]);
                    } else if (kv[1].equalsIgnoreCase("0X02") ||kv[1].equalsIgnoreCase("02")) {
                        cmbStartingByte.setValue("STX (0x02)");
                    } else {
                        cmbStartingByte.setValue("CUSTOM");
                        txtStartingByte.setText(kv[1]);
                    }
                    break;
                case ENDINGBYTE_KEY:
                    // Same scheme as the starting byte, with 03, 0A and 0D mapped to the ETX, LF
                    // and CR entries.
                    if (kv[1].equalsIgnoreCase("NONE")) {
                        cmbEndingByte.setValue(kv[1]);
                    } else if (kv[1].equalsIgnoreCase("0X03") ||kv[1].equalsIgnoreCase("03")) {
                        cmbEndingByte.setValue("ETX (0x03)");
                    } else if (kv[1].equalsIgnoreCase("0X0A") ||kv[1].equalsIgnoreCase("0A")) {
                        cmbEndingByte.setValue("LF (0x0A)");
                    } else if (kv[1].equalsIgnoreCase("0X0D") ||kv[1].equalsIgnoreCase("0D")) {
                        cmbEndingByte.setValue("CR (0x0D)");
                    } else  {
                        cmbEndingByte.setValue("CUSTOM");
                        txtEndingByte.setText(kv[1]);
                    }
                    break;
                case CRCMODE_KEY:
                    // Any value other than "0" ticks the box, so "1" and "2" both select it.
                    chkCRCMode.setSelected(!kv[1].equalsIgnoreCase("0"));
                    break;
            }
        }
    }

    public String getConfigure() {
        baudrate = BAUDRATE_KEY + "=" + cmbBaudRate.getValue();
        databits = DATABITS_KEY + "=" + cmbDataBits.getValue();
        parity = PARITY_KEY + "=" + cmbParity.getValue();
        stopbits = STOPBITS_KEY + "=" + cmbStopBits.getValue();

        // The unticked branch appends the integer 0, which still yields the text "CRCMODE=0".
        crcmode = CRCMODE_KEY + "=" + (chkCRCMode.isSelected() ? "1" : 0);

        // Any entry other than NONE or CUSTOM, such as the STX label, is written back as 02.
        if (cmbStartingByte.getValue().equalsIgnoreCase("NONE")) {
            startingbyte = STARTINGBYTE_KEY + "=" + "NONE";
        } else if (cmbStartingByte.getValue().equalsIgnoreCase("CUSTOM")) {
            startingbyte = STARTINGBYTE_KEY + "=" + txtStartingByte.getText();
        } else {
            startingbyte = STARTINGBYTE_KEY + "=" + "02";
        }

        if (cmbEndingByte.getValue().equalsIgnoreCase("NONE")) {
            endingbyte = ENDINGBYTE_KEY + "=" + "NONE";
        } else if (cmbEndingByte.getValue().equalsIgnoreCase("CUSTOM")) {
            endingbyte = ENDINGBYTE_KEY + "=" + txtEndingByte.getText();
        } else {
            // Named entries are recognised by the start of their label; a label matching none of
            // them leaves endingbyte with its value from an earlier call, empty at first.
            if (cmbEndingByte.getValue().startsWith("LF")) {
                endingbyte = ENDINGBYTE_KEY + "=" + "0A";
            } else if (cmbEndingByte.getValue().startsWith("ETX")) {
                endingbyte = ENDINGBYTE_KEY + "=" + "03";
            } else if (cmbEndingByte.getValue().startsWith("CR")) {
                endingbyte = ENDINGBYTE_KEY + "=" + "0D";
            }
        }

        // port already holds "PORT=...", so it follows the prefix with no key added.
        return prefix + port + "," + baudrate + "," + databits + "," +
                parity + "," + stopbits + "," + startingbyte + "," + endingbyte + "," + crcmode;
    }

    @FXML
    private void btnOKClicked(ActionEvent event) {
        isConfigureOK = true;

        Stage stage = (Stage) ((Node) event.getTarget()).getScene().getWindow();
        stage.close();
    }

    @FXML
    private void btnCancelClicked(ActionEvent event) {
        isConfigureOK = false;

        Stage stage = (Stage) ((Node) event.getTarget()).getScene().getWindow();
        stage.close();
    }
}
