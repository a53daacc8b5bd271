/*
 * Wraps Bluetooth discovery and pairing for the current form and reports results as int codes,
 * with the failure text left in errorMessage. startScan stores three filter strings and starts
 * discovery. onDeviceFound and notifyScanEnd pass each found device and the end of the scan to the
 * form's S_(15) and S_(16) actions, but only when the form flags that it handles them. pairDevice
 * starts a bond and blocks until the shared bondState holds a nonzero value. checkPaired only
 * reads the bond state.
 */
package com.milerel.kclientlibv40;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

public class BluetoothScanner {
    /**
     * Holds the text of the latest failure; a successful call does not clear it.
     */
    public String errorMessage = "";
    String filterAddress;
    String filterName;
    String filterBonded;
    /**
     * Stays null until pairDevice creates it; 0 means no result yet, -1 a failed bond, and any
     * other nonzero value success.
     */
    AtomicInteger bondState = null;


    public BluetoothScanner(){
        filterAddress = "";
        filterName = "";
        filterBonded = "";
    }

    /**
     * Returns 0 when discovery starts and -13 when the adapter is missing, disabled or starting throws;
     * errorMessage holds the reason. The filters are stored only when the adapter is enabled.
     */
    public int startScan(String filterAddress, String filterName, String filterBonded){
        int ret = -13;

        android.bluetooth.BluetoothAdapter bluetoothAdapter =
                android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null){
            errorMessage = "Error retrieving Bluetooth Adapter instance!";
        }
        else if (!bluetoothAdapter.isEnabled()){
            errorMessage = "Bluetooth Adapter is disabled!";
        }
        else {
            this.filterAddress = filterAddress;
            this.filterName = filterName;
            this.filterBonded = filterBonded;
            try {
                // Cancels a discovery already running so that a fresh one starts under the new
                // filters.
                if (bluetoothAdapter.isDiscovering()){
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();
                ret = 0;
            }
            catch (Exception ex){
                errorMessage = CUtil.describeException(ex);                
            }
        }

        return ret;
    }

    /**
     * Does no filtering itself: the three stored filters and the device's address, name and bonded
     * flag ("1" or "0") go side by side to S_(15), with flags true, true, false.
     */
    public void onDeviceFound(BluetoothDevice foundDevice){
        if (CDadosCarregados.currentForm.handlesS15) {
            String args[] = new String[] { filterAddress,filterName,filterBonded };
            String vals[] = new String[] {
                    foundDevice.getAddress(),
                    foundDevice.getName(),
                    (foundDevice.getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDED)?"1":"0"
            };
            boolean flags[] = new boolean[]{ true, true, false };
            ActionExecutor vu = new ActionExecutor(CDadosCarregados.currentForm.uiHandler,CDadosCarregados.currentForm);
            vu.pending = false;
            vu.runActionWithTargets(CDadosCarregados.currentForm.formId, -2,
                    "S_(15)", args, vals, flags, null);
        }
    }

    public void notifyScanEnd(){
        if (CDadosCarregados.currentForm.handlesS16) {
            ActionExecutor vu = new ActionExecutor(CDadosCarregados.currentForm.uiHandler,CDadosCarregados.currentForm);
            vu.pending = false;
            vu.runAction(CDadosCarregados.currentForm.formId, -2,"S_(16)");
        }
    }

    /**
     * Uses the default adapter without a null check, so a missing adapter throws, lands in the
     * catch and returns -13.
     */
    public int cancelScan(){
        int ret;
        android.bluetooth.BluetoothAdapter bluetoothAdapter =
                android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        try {
            bluetoothAdapter.cancelDiscovery();
            ret = 0;
        }
        catch (Exception ex){
            errorMessage = CUtil.describeException(ex);
            ret = -13;
        }
        return ret;
    }

    /**
     * Returns 0 when bonded, -1 when the bond fails or an exception occurs, -702 without an
     * adapter, and -703 for a disabled adapter, a bad address, no device, an SDK below 19 or a
     * createBond refusal.
     */
    public int pairDevice(String macAddress){
        int ret = -703;
        try {
            BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothAdapter == null) {
                errorMessage = "Error retrieving Bluetooth Adapter instance!";
                return -702;
            }
            if (!bluetoothAdapter.isEnabled()) {
                errorMessage = "Bluetooth Adapter is disabled!";
                return ret;
            }

            // Normalises input such as "aa-bb-cc-dd-ee-ff " to "AA:BB:CC:DD:EE:FF", the uppercase
            // colon form that checkBluetoothAddress requires.
            macAddress = macAddress.replace('-', ':').toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                errorMessage = "Invalid Bluetooth MAC address!";
                return ret;
            }

            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
            if (bluetoothDevice == null) {
                errorMessage = "Error connecting to Bluetooth device!";
                return ret;
            }

            //0 = no result yet, -1 = bond failed
            bondState = new AtomicInteger(0);

            //this call requires at least Android V4.4 (KITKAT) - API level 19
            if (Build.VERSION.SDK_INT < 19){
                //function is not available on this platform!
                errorMessage = "This function requires Android V4.4 or higher (API level 19 - KITKAT)!";
            }
            else {
                if (!bluetoothDevice.createBond()){
                    errorMessage = "Error initializing bond procedure!";
                }
                else {
                    //loop while state is waiting, ie, while bond operation is not complete...
                    while (bondState.get() == 0){
                        CUtil.sleepMillis(250);
                    }
                    if (bondState.get() == -1){
                        ret = -1;
                        errorMessage = "Bond procedure failed!";
                    }
                    else {
                        ret = 0;
                    }
                }
            }
        }
        catch (Exception ex){
            errorMessage = CUtil.describeException(ex);
            ret = -1;
        }
        return ret;
    }



    /**
     * Sets paired and returns 0 on success, -702 without an adapter, -703 for a bad address and -1
     * on an exception. Unlike pairDevice, it does not require the adapter to be enabled.
     */
    public int checkPaired(String macAddress, BoolResult paired){
        int ret;
        try {
            BluetoothAdapter bluetoothAdapter = CDadosCarregados.bluetoothAdapter;
            if (bluetoothAdapter == null) {
                errorMessage = "Error retrieving Bluetooth Adapter instance!";
                return -702;
            }

            macAddress = macAddress.replace('-', ':').toUpperCase().trim();
            if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                errorMessage = "Invalid Bluetooth MAC address!";
                return -703;
            }

            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
            if (bluetoothDevice == null) {
                // A device that cannot be resolved counts as not paired and still returns 0.
                paired.value = false;
            }
            else {
                paired.value = (bluetoothDevice.getBondState()
                        == android.bluetooth.BluetoothDevice.BOND_BONDED);
            }
            ret = 0;
        }
        catch (Exception ex){
            errorMessage = CUtil.describeException(ex);
            ret = -1;
        }
        return ret;
    }



}
