/*
 * Derives a machine ID from a hardware identifier. The constructor takes the output of the hostid
 * command, or a fixed string on Windows and Mac, and falls back to the first network interface's
 * hardware address in hex when that fails. The chosen identifier is hashed with Utils.MD5, and a
 * checksum of the hash is appended. Both fields are static, so getMachineID builds a throwaway
 * Guard once and then returns the cached value. If no hardware address can be read, the process
 * exits with the NetworkInterfaceError code.
 */
package alroria.crypt;

import alroria.util.Utils;
import alroria.webservices.AuthenticationResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Guard {
	
	private static String macAddress = "";
	private static String machineID = "";
	
	
	public Guard (){
		try {
			// Any exception from bash_hostid, such as a failed exec, sends control to the
			// network-interface fallback.
			setMacAddress(bash_hostid());
		}
		catch (Exception e) {
			try {
				Enumeration<NetworkInterface> netInterfaces = NetworkInterface
						.getNetworkInterfaces();
				// Only the first interface that is enumerated is used.
				byte[] mac = netInterfaces.nextElement().getHardwareAddress();
				if (mac == null) {
					Utils.ShowMessage(AuthenticationResult.NetworkInterfaceError);
					System.exit(AuthenticationResult.NetworkInterfaceError.value);
				}
				setMacAddress(Utils.byteToHex(mac));

			} catch (SocketException e1) {
				Utils.ShowMessage(AuthenticationResult.NetworkInterfaceError);
				System.exit(AuthenticationResult.NetworkInterfaceError.value);
			}
		}
	}
	
	private String bash_hostid () throws IOException, InterruptedException{
		String os = System.getProperty ("os.name").toLowerCase ();
		// An OS name containing "win" or "mac" returns the fixed ID without running hostid.
		if (!(os.indexOf ("win") < 0 && os.indexOf ("mac") < 0))
			return "00000000";
		Process proc = Runtime.getRuntime ().exec ("hostid");
		String ret_str;
		proc.waitFor ();
		// Waits for the command to finish and then keeps only the first line of its output.
		ret_str = new BufferedReader (new InputStreamReader (proc.getInputStream ())).readLine ();
		return ret_str;
	}

	public String getMacAddress() {
		return macAddress;
	}
	
	private void setMacAddress(String mac) {
		macAddress = mac;
		setMachineID(Utils.MD5(macAddress));
	}
	
	private void setMachineID(String id) {
		machineID = id + getMachineIDCheckSum(id);
	}
	
	/**
	 * Check Sum algorithm for verification
	 * @param id
	 */
	private String getMachineIDCheckSum(String id){
		int checksum = 0;
		for (int i = 0; i < id.length(); ++i){
			// Characters at even positions are weighted 3 and those at odd positions 1. For
			// example, "ab" gives 97*3 + 98 = 389 before Utils.intToHex.
			checksum += (int)(id.codePointAt(i)) * (i%2 == 0 ? 3 : 1);
		}
		
		return Utils.intToHex(checksum);
	}
	
	public static String getMachineID(){
		// An empty string means no ID has been computed yet. Creating a Guard fills the static
		// fields as a side effect.
		if(machineID.equals("")){
			genMachineIDs();
		}
		return machineID;
	}
	
	private static void genMachineIDs(){
		Guard g = new Guard();
	}
}
