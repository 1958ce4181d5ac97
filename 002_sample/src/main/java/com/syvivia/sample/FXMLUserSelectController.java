/*
 * Lets the user pick one of up to six options shown as buttons: setContext labels one button per
 * option and hides the rest, and the click handler sends the clicked button's id through the
 * device and closes the window. setContext relies on buttonList, which initialize fills when
 * FXMLLoader loads the view, so it must be called after loading.
 */
package com.syvivia.sample;

import com.syvivia.cmslib.MTCMS;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;

public class FXMLUserSelectController implements Initializable {

    @FXML
    Button btnButton1;
    @FXML
    Button btnButton2;
    @FXML
    Button btnButton3;
    @FXML
    Button btnButton4;
    @FXML
    Button btnButton5;
    @FXML
    Button btnButton6;
    @FXML
    Button btnCancel;

    MTCMS device;
    /**
     * List order fixes the mapping from option index to button, so options[0] labels btnButton1.
     */
    ArrayList<Button> buttonList = new ArrayList<>();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        buttonList.add(btnButton1);
        buttonList.add(btnButton2);
        buttonList.add(btnButton3);
        buttonList.add(btnButton4);
        buttonList.add(btnButton5);
        buttonList.add(btnButton6);
    }

    public void setContext(MTCMS cmsDevice, String[] options) {
        device = cmsDevice;
        // Label a button per option and hide the unused ones
        for (int i = 0; i < 6; i ++) {
            // With three options, buttons 1 to 3 get their text and 4 to 6 are hidden; options
            // beyond the sixth are ignored.
            if (i < options.length)
                buttonList.get(i).setText(options[i]);
            else
                buttonList.get(i).setVisible(false);
        }
    }

    @FXML
    private void btnCancelClicked(ActionEvent event) {
        try {
            // The clicked button's id is sent as the selection
            Button btn = (Button)event.getSource();
            String selection = btn.getId();
            // The button id follows a fixed prefix; if sending fails, the exception is swallowed
            // and the window stays open.
            device.sendDataString("C00101" + "C10107" + "C20102" + "C402" + selection);

            Stage stage = (Stage) ((Node) event.getTarget()).getScene().getWindow();
            stage.close();
        } catch (Exception ex) {

        }
    }
}
