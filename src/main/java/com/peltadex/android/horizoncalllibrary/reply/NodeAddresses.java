/*
 * Turns node ids into IP address strings for the socket layer. Host names are "node", the id, an
 * optional "b" for failover, and a static domain suffix. resolveHost prefers a non-null
 * fixedAddress, then the override table built by setHostOverrides, then DNS, and gives
 * Session.FALLBACK_ADDRESS when DNS cannot resolve the name. The suffix and override table are
 * process-wide static state that their setters replace whole. Two helpers split and check dotted
 * IPv4 text.
 */
package com.peltadex.android.horizoncalllibrary.reply;

import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class NodeAddresses
{

    /**
     * Static and settable, so a change affects every later lookup in the process.
     */
    public static String domainSuffix = ".nodes.example";
    private static final String className = NodeAddresses.class.getName();
    public static final String fixedAddress = null;

    public static String getNodeHost(long nodeId)
    {
        // Node 12 with the default suffix looks up "node12.nodes.example" and gives its address.
        return resolveHost("node" + nodeId + domainSuffix);
    }

    public static void setDomainSuffix(String newSuffix)
    {
        domainSuffix = newSuffix;
    }

    /**
     * The failover name adds "b" after the id, so node 12 looks up "node12b.nodes.example" and
     * gives its address. When AllowFailover is off, FALLBACK_ADDRESS is returned without any lookup.
     */
    public static String getFailoverNodeHost(long nodeId)
    {
        if (Settings2.getBoolean(SettingKey.AllowFailover))
        {
            return resolveHost("node" + nodeId + "b" + domainSuffix);
        }
        else
        {
            return Session.FALLBACK_ADDRESS;
        }
    }

    /**
     * Keyed by the full host name that resolveHost receives, with the address text as value.
     */
    private static HashMap<String, String> hostOverrides = new HashMap<String, String>();

    public static void setHostOverrides(String newline)
    {
        // Blank input keeps the current table; any other input replaces it entirely, dropping
        // entries that have no ":".
        if (StringUtils.hasText(newline))
        {
            HashMap<String, String> newOverrides = new HashMap<String, String>();
            final String[] lines = newline.split(",");
            for (int i = 0; i < lines.length; i++)
            {
                final String[] nameIP = lines[i].split(":");
                if (nameIP.length > 1)
                {
                    final String name = nameIP[0];
                    String ip = "";
                    for (int j = 1; j < nameIP.length; j++)
                    {
                        ip += ":" + nameIP[j];
                    }
                    // A name and value always yield a leading ":" here, which is removed.
                    if (ip.startsWith(":"))
                    {
                        ip = ip.substring(1);
                    }
                    newOverrides.put(name, ip);
                }
            }
            // The finished map is swapped in with one assignment instead of the live map being
            // edited.
            hostOverrides = newOverrides;
        }
    }

    public static String resolveHost(String fqdn)
    {
        // Returned unchanged when DNS throws UnknownHostException.
        String result = Session.FALLBACK_ADDRESS;
        try
        {
          if (fixedAddress != null)
          {
            result = fixedAddress;
          }
          else
          {
            if (hostOverrides.containsKey(fqdn))
            {
                result = hostOverrides.get(fqdn);
            }
            else
            {
                // A blocking DNS lookup; the result is the numeric address text.
                result = InetAddress.getByName(fqdn).getHostAddress();
            }
            Session.logDebug(className, "Resolved host address " + result + " from fqdn " + fqdn);
          }
        }
        catch (UnknownHostException e)
        {
            Session.logError(className, "ERROR resolving DNS for fqdn " + fqdn, e);
            // Logs each stack frame separately at debug level.
            for (int i = 0; i < e.getStackTrace().length; i++)
            {
                Session.logDebug(className, e.getStackTrace()[i].toString());
            }
        }
        return result;
    }

    public static byte[] parseIpBytes(String ipAddress)
    {
        String[] addrString = ipAddress.split("\\.");

        byte[] addr = new byte[4];
        addr[0] = (byte) Integer.parseInt(addrString[0]);
        addr[1] = (byte) Integer.parseInt(addrString[1]);
        addr[2] = (byte) Integer.parseInt(addrString[2]);
        addr[3] = (byte) Integer.parseInt(addrString[3]);

        return addr;
    }

    public static boolean isValidIpv4(String ipAddress)
    {
        if (StringUtils.isEmpty(ipAddress))
        {
            return false;
        }

        // split drops trailing empty parts, so "1.2.3." has three parts and fails below.
        String[] addrString = ipAddress.split("\\.");

        // Check that there are at least 4 numbers separated by '.'
        if (addrString.length < 4)
        {
            return false;
        }

        // Check that all 4 numbers are between 0 and 255
        for (int i = 0; i < 4; i++)
        {
            String s = addrString[i];
            try
            {
                int n = Integer.parseInt(s);
                if (n > 255 || n < 0)
                {
                    return false;
                }
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }

        return true;
    }
}
