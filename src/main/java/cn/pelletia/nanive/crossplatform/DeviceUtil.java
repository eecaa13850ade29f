/*
 * Collects identity strings for an Android device: the OS name, a URL-encoded model and SDK tag,
 * the telephony and Android IDs, a derived UUID, and MAC and IP addresses. getUUID hashes the two
 * IDs into one string. When external storage is mounted, it keeps that value in an encrypted file,
 * and later calls return the saved ID as long as its check value still matches. Most failures are
 * logged through LogUtil and replaced by a placeholder string or "" instead of being thrown.
 */
package cn.pelletia.nanive.crossplatform;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.UUID;

public class DeviceUtil {
	private static final String OS = "android";

	public static String getOS() {
		return OS;
	}

	public static String getDeviceType() {
		String model = Build.MODEL;
		int sdk = Build.VERSION.SDK_INT;

		if (model == null) {
			model = "unknowMobile";
		}
		// Example: model "Pixel 5" with SDK 30 gives "Pixel 5_30", which URL-encoding turns into
		// "Pixel+5_30"; if encoding throws, the unencoded string is returned.
		String deviceType = String.format("%s_%d", model, sdk);
		try {
			deviceType = URLEncoder.encode(deviceType, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.log(e);
		}

		return deviceType;
	}

	public static String getDeviceId(Context context) {
		String deviceId = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// Any exception here, including one from a null manager, is logged and leaves deviceId
			// null, so the placeholder below is used.
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			LogUtil.log(e);
		}

		if (deviceId == null) {
			deviceId = "unknow-deviceId";
		}

		return deviceId;
	}

	public static String getAndroidId(Context context) {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			LogUtil.log(e);
		}

		if (androidId == null) {
			androidId = "unknow-androidId";
		}

		return androidId;
	}

	public static String getUUID(Context context) {
		String deviId = getDeviceId(context);
		String androidId = getAndroidId(context);
	       
	    // The androidId hash becomes the high 64 bits (sign-extended), and the deviceId hash is
	    // shifted into the upper half of the low 64 bits, so the low 32 bits are always zero; the
	    // same two IDs always give the same UUID.
	    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)deviId.hashCode() << 32));
	    String uuid = deviceUuid.toString();
	    uuid = StringUtil.md5String(uuid);
	    LogUtil.log("UUID", uuid);
	    // The check value is the hash of the ID plus a fixed suffix; it is stored next to the ID
	    // and recomputed on read, and a saved ID is reused only when the two match.
	    String valuate = StringUtil.md5String(uuid + "98pk");
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	try {
				// The path does not depend on the package name, so whichever call first creates
				// the file fixes the ID that later reads return.
				String indexFilePath = Environment.getExternalStorageDirectory() + File.separator + ".cyplatform/native/devicesData.data";
				File file = new File(indexFilePath);
				// On the first run the record "uuid:@@@:check" is encrypted and written, and the
				// freshly computed uuid is returned.
				if (!file.exists()) {
					File file2 = file.getParentFile();
					if (!file2.exists()) {
						file2.mkdirs();
					}
					file.createNewFile();
					
					StringBuffer sb = new StringBuffer();
					sb.append(uuid);
					sb.append(":@@@:");
					sb.append(valuate);
					DESUtil des=new DESUtil("98pk98pk");//自定义密钥
					String out=des.encryptStr(sb.toString());

					FileOutputStream dos = new FileOutputStream(file);
					try {
						dos.write(out.getBytes());
						dos.flush();
					} finally {
						dos.close();
					}
				} else {
					byte[] buffer = null;
					FileInputStream input = null;
					try {
						input = new FileInputStream(file);
						buffer = new byte[input.available()];
						input.read(buffer);
						
						input.close();
					} catch (FileNotFoundException e) {
						LogUtil.log(e);
					} catch (IOException e1) {
						LogUtil.log(e1);
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (IOException e2) {
								LogUtil.log(e2);
							}
						}
					}
					
					// buffer stays null only when opening the file failed; the computed uuid is
					// then returned without reading the file.
					if (buffer == null) {
						return uuid;
					}
					String devicesTemp = new String(buffer);
					DESUtil des1 = new DESUtil("98pk98pk");
					String devices = des1.decryptStr(devicesTemp);
					String[] tems = devices.split(":@@@:");
					// If the decrypted text does not split into exactly two parts, or the check
					// value differs, the computed uuid is returned and the file is left unchanged.
					if (tems.length == 2) {
						String saveUdid = tems[0];
						String saveValue = tems[1];
						if (saveValue.equals(StringUtil.md5String(saveUdid + "98pk"))) {	// 已保存ID的校验值一致时沿用已保存的ID
							uuid = saveUdid;
						}
					}
				}
			} catch (IOException e) {
				LogUtil.log(e);
			}
	    }

	    return uuid;
	}

	public static String getMacAddressFromWifi(Context context) {
		String macAddress;
		
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Any exception, such as a null manager or null connection info, yields "".
			macAddress = wifiInfo.getMacAddress();
		} catch (Exception e) {
			macAddress = "";
			LogUtil.log(e);
		}
		
		return macAddress;
	}

	// 根据IP地址获取MAC地址
	public static String getMacAddress() {
		// Looks up the interface that owns the first non-loopback address from getIpAddress; an
		// empty IP or a null hardware address leaves the result "".
		String macAddress = "";
		try {
			String ip = getIpAddress();
			if (!TextUtils.isEmpty(ip)) {
				NetworkInterface ne = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
				byte[] bytes = ne.getHardwareAddress();
				if (bytes != null) {
					macAddress = byte2MacString(bytes);
				}
			}
		} catch (Exception e) {
			LogUtil.log(e);
		}
		return macAddress;
	}

	// 获取IP地址
	public static String getIpAddress() {
		try {
			// Returns the first non-loopback address in enumeration order, which may be IPv6 or
			// link-local, or "" if there is none.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.log(e);
		}
		return "";
	}

	/**
	 * byte转字符串型MAC地址
	 */
	private static String byte2MacString(byte[] b) {
		// Each byte becomes two lowercase hex digits joined by colons; for example {0x0A, 0xFF}
		// gives "0a:ff".
		StringBuffer buffer = new StringBuffer(b.length);
		int len = b.length;
		for (int n = 0; n < len; n++) {
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1)
				buffer = buffer.append('0').append(stmp);
			else
				buffer = buffer.append(stmp);
			if (n != len - 1)
				buffer.append(':');
		}

		return buffer.toString();
	}
}
