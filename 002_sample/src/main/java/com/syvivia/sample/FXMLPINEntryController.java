/*
 * PIN entry dialog: OK accepts an empty entry or one of 4 to 8 digits, passes it to the
 * onPINAccepted callback and closes the window, while Cancel sends a fixed cancel message through
 * the device and closes. setContext must run before Cancel is used, since the cancel handler sends
 * through device.
 */
package com.syvivia.sample;

import com.syvivia.cmslib.MTCMS;
import com.syvivia.cmslib.util;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class FXMLPINEntryController implements Initializable {
    MTCMS device;
    @FXML
    PasswordField txtPIN;
    @FXML
    Label txtInfo;

    /**
     * Called with each accepted PIN; if left null, the PIN is dropped but the dialog still closes.
     */
    public Consumer<String> onPINAccepted;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void setContext(MTCMS cmsDevice) {
        device = cmsDevice;
    }

    private void ProcessPIN (String PIN) {
        if (onPINAccepted != null)
            onPINAccepted.accept(PIN);
    }

    @FXML
    private void btnOKClicked(ActionEvent event) {
        try {
            String PIN = txtPIN.getText();
            // An empty entry is let through on purpose; otherwise the whole text must be digits,
            // so "1234" passes while "123" and "12a4" fail.
            if (PIN.isEmpty() || PIN.matches("^\\d{4,8}$")) {
                ProcessPIN(PIN);

                // The window is found from the clicked node, so the handler must be wired to a
                // control inside this dialog's scene.
                Stage stage = (Stage) ((Node) event.getTarget()).getScene().getWindow();
                stage.close();
            }
            else {
                // A rejected entry is wiped and the hint shown, and the dialog stays open for
                // another try.
                txtPIN.clear();
                txtInfo.setText("PIN is 4-8 digits");
            }
        } catch (Exception ex) {

        }
    }

    @FXML
    private void btnCancelClicked(ActionEvent event) {
        try {
            // Report the cancelled PIN entry to the device as a TLV-wrapped message
            String df45 = util.makeTLV("DF45", "02");
            String E0 = util.makeTLV("E0", df45);
            device.sendDataString("C00102" + "C10107" + "C20188" + "C3" + "01" + "00" + E0);

            // The dialog closes only if the send did not throw; a failed send leaves it open and
            // shows the error.
            Stage stage = (Stage) ((Node) event.getTarget()).getScene().getWindow();
            stage.close();

        } catch (Exception ex) {
            txtInfo.setText(ex.getMessage());
        }
    }

    @FXML
    private void PINKeyTyped(KeyEvent event) {
    }
}
