/*
 * Describes a remote-starter antenna protocol as a manufacturer name, a protocol-selection label
 * and the starter model names it supports, plus the model currently chosen. Subclasses fill the
 * three package-private fields in their constructors using double-brace ArrayList initialization.
 * The base class alone leaves protocolSelection null and the model list empty. isInitialized is
 * true only once all three of name, list and current model are non-empty.
 */
package app.com.lightwave.connected.models.protocols;

import java.io.Serializable;
import java.util.ArrayList;

public class AntennaProtocol implements Serializable {

    String manufacturerName = "";
    String protocolSelection;
    ArrayList<String> remoteStarterModels = new ArrayList<>();
    /**
     * Starts as "" rather than null, so isInitialized stays false until a non-empty model is set.
     */
    private String currentRemoteStarterModel = "";

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    /**
     * Maps a two-character code to a model name without regard to case, because of toUpperCase, so
     * "c0" and "C0" both give "CM6200". D0 and D1 both give "Code Systems". Unknown codes return
     * null, and a null modelId throws NullPointerException. It neither reads nor changes
     * currentRemoteStarterModel; callers must store the result with the setter.
     */
    public String getCurrentRemoteStarterModel(String modelId) {
        switch (modelId.toUpperCase()) {
            case "00":
                return "HC";
            case "01":
                return "AL-CA";
            case "02":
                return "AKX";
            case "03":
                return "BZ-BM";
            case "A0":
                return "4X10 / 5X10";
            case "A1":
                return "DBALL2";
            case "A2":
                return "DB3";
            case "A3":
                return "DS4 / DS4+";
            case "B0":
                return "EVO-ALL";
            case "B1":
                return "EVO-ONE";
            case "C0":
                return "CM6200";
            case "C1":
                return "CM7200";
            case "C2":
                return "DC2";
            case "C3":
                return "DC3";
            case "D0":
                return "Code Systems";
            case "D1":
                return "Code Systems";
            case "D2":
                return "Prestige";
            case "D3":
                return "Pursuit";
            case "D4":
                return "FL-CAN";
            case "D5":
                return "FlashLogic";
            case "E0":
                return "Excalibur";
            case "E1":
                return "NG Smartkey Starter";
            default:
                return null;
        }
    }

    public ArrayList<String> getRemoteStarterModels() {
        return remoteStarterModels;
    }

    public void setRemoteStarterModels(ArrayList<String> remoteStarterModels) {
        // Replaces the list reference; passing null or an empty list makes isInitialized return
        // false.
        this.remoteStarterModels = remoteStarterModels;
    }

    public String getCurrentRemoteStarterModel() {
        return currentRemoteStarterModel;
    }

    public void setCurrentRemoteStarterModel(String currentRemoteStarterModel) {
        this.currentRemoteStarterModel = currentRemoteStarterModel;
    }

    public boolean isInitialized() {
        // Example: a fresh DirectedProtocol has a name and four models, but its current model is
        // "", so this returns false until setCurrentRemoteStarterModel is given a non-empty value.
        return manufacturerName != null && !manufacturerName.equals("") && remoteStarterModels != null && remoteStarterModels.size() != 0 && currentRemoteStarterModel != null && !currentRemoteStarterModel.equals("");
    }

    public String getProtocolSelection() {
        return protocolSelection;
    }
}
