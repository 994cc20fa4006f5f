/*
 * Wraps the SAClient storage-agent client to list type 6130 devices on the local host, check their
 * alarm counts, and take, release and query named locks. Three service handles are taken from the
 * superclass when each object is built. Synchronized getters fetch a handle again if it is null,
 * but the list, alarm and lock methods read the fields directly. getOzArrayList first confirms
 * that an agent runs on the server's host, and throws if none does. The verbose overloads print
 * their arguments, then delegate.
 */
package com.sun.oz.cli;

import com.sun.netstorage.fm.storade.client.SAClient;
import com.sun.netstorage.fm.storade.service.StoradeException;
import com.sun.netstorage.fm.storade.service.agent.AgentSummary;
import com.sun.netstorage.fm.storade.service.alarm.AlarmCounts;
import com.sun.netstorage.fm.storade.service.alarm.AlarmQueryService;
import com.sun.netstorage.fm.storade.service.device.DeviceMaintenanceService;
import com.sun.netstorage.fm.storade.service.device.DeviceProperties;
import com.sun.netstorage.fm.storade.service.lock.LockInfo;
import com.sun.netstorage.fm.storade.service.lock.LockManagerService;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

public class StadeServer extends SAClient 
{
  /**
   * Field initializers run after the superclass constructor returns, in every constructor. The
   * explicit super calls bypass the overriding getters below.
   */
  DeviceMaintenanceService dmService = super.getDeviceMaintenanceService();
  LockManagerService lockMgrService = super.getLockManagerService(); 
  AlarmQueryService alarmQueryService = super.getAlarmQueryService();

  public StadeServer() throws StoradeException
  {
    super();
  }

  public StadeServer(URL hostUrl) throws StoradeException
  {
    super(hostUrl);
  }

  public StadeServer(URL hostUrl,String username,String passwd) throws StoradeException
  {
    super(hostUrl,username,passwd);
  }

  /**
   * These getters override the superclass ones. Because they are synchronized, concurrent first
   * calls do not both fetch when the field is null.
   */
  public synchronized DeviceMaintenanceService getDeviceMaintenanceService() 
  {
    if (dmService == null) 
    {
      dmService = super.getDeviceMaintenanceService();
    }

    return dmService;
  }
        
  public synchronized LockManagerService getLockManagerService() 
  {
    if (lockMgrService == null) 
    {
      lockMgrService = super.getLockManagerService();
    }

    return lockMgrService;
  }

  public synchronized AlarmQueryService getAlarmQueryService() 
  {
    if (alarmQueryService == null) 
    {
      alarmQueryService = super.getAlarmQueryService();
    }

    return alarmQueryService;
  }

  public Enumeration getOzArrayList() throws StoradeException, UnknownHostException
  {
    return getOzArrayList(false, false);
  }

  public Enumeration getOzArrayList(boolean active) throws StoradeException, UnknownHostException
  {
    return getOzArrayList(active, false);
  }
  
  public Enumeration getOzArrayList(boolean active, boolean verbose) throws StoradeException, UnknownHostException
  {
    // The address is used only for verbose output, but the lookup throws StoradeException before
    // any device query when no local agent matches.
    InetAddress agentAddr = findLocalAgentInetAddress();
    if (verbose)
    {
      System.out.println(">>> agent address -> "+agentAddr);
    }

    // construct a device filter to limit device list to OZ arrays
    // on the local host
    DeviceProperties drvcrt = new DeviceProperties();
    drvcrt.setType("6130");
    drvcrt.setHost("localhost");

    // When active is false, the property is left unset rather than set to false.
    if (active)
    {
      drvcrt.setActive(active);
    }

    // This reads the field directly rather than through getDeviceMaintenanceService, so a null
    // handle is not fetched again here.
    DeviceProperties[] devices = dmService.getDeviceList(drvcrt);
    Vector ozVec = new Vector();
    for (int i=0; i<devices.length; i++)
    {
      if (verbose)
      {
        System.out.println(">>> found: "+devices[i]);
      }
      ozVec.add(devices[i]);
    }
        
    // The devices are copied into a Vector, so the Enumeration yields DeviceProperties in the
    // order the service returned them.
    return ozVec.elements();
  }

  public boolean isArrayCritical(String arrayName) throws StoradeException
  {
    AlarmCounts alarmCount = alarmQueryService.getAlarmCounts(arrayName);
    
    // Only the down and critical counts are read. For example, 0 down plus 2 critical gives 2,
    // which returns true, whatever the other counts are.
    int total_exceptions = alarmCount.getDown() +
                           alarmCount.getCritical();

    if (total_exceptions > 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public Enumeration getLockInfoList() throws StoradeException
  {
    // The lock array is copied into a Vector, and its Enumeration yields LockInfo objects.
    LockInfo[] lockList = lockMgrService.getLocks();
    Vector lockVec = new Vector();
    for (int i=0; i<lockList.length; i++)
    {
      lockVec.add(lockList[i]);
    }

    return lockVec.elements();
  }

  public boolean lock(String id, 
                      String app, 
                      String desc,
                      String clientIP, 
                      String user, 
                      int timeoutMin,
                      int waitSec) throws StoradeException
  {
    // Delegates with verbose off. The lock manager's boolean result is passed through unchanged.
    return lock(id, app, desc, clientIP, user, timeoutMin, waitSec, false);
  }
  
  public boolean lock(String id, 
                      String app, 
                      String desc,
                      String clientIP, 
                      String user, 
                      int timeoutMin,
                      int waitSec, 
                      boolean verbose) throws StoradeException
   {
     if (verbose)
     {
       System.out.println(" key: "+id);
       System.out.println(" app: "+app);
       System.out.println("  ip: "+clientIP);
       System.out.println("user: "+user);
       System.out.println("desc: "+desc);
       System.out.println(" len: "+timeoutMin);
       System.out.println("wait: "+waitSec);
     }
     // Every argument goes to the lock manager unchanged, and its result is returned as is.
     return lockMgrService.lock(id, app, desc, clientIP, user, timeoutMin, waitSec);  
   }

  public void unlock(String id, 
                     String app, 
                     String user) throws StoradeException
  {
    unlock(id, app, user, false);
  }

  public void unlock(String id, 
                     String app, 
                     String user,
                     boolean verbose) throws StoradeException
   {
     if (verbose)
     {
       System.out.println(" key: "+id);
       System.out.println(" app: "+app);
       System.out.println("user: "+user);
     }

     lockMgrService.unlock(id, app, user);
   }

   public boolean isLocked(String arrayName) throws StoradeException
   {
     return lockMgrService.isLocked(arrayName);
   }

   public LockInfo getLockInfo(String lockName) throws StoradeException
   {
     return lockMgrService.getLockInfo(lockName);
   }

   /**
    * Package-private. It matches agents to the server by InetAddress equality, not by host name.
    */
   InetAddress findLocalAgentInetAddress() throws StoradeException, UnknownHostException
   {
     // looking for the IP address of a local agent
     AgentSummary[] agentList = super.getAgentConfigService().getAgentList();

     // If the URL host resolves to the same address as "localhost", it is swapped for the
     // machine's own address. That lets an agent that reports the machine's real address still
     // match.
     InetAddress serverAddr = InetAddress.getByName(super.getURL().getHost());

     if (serverAddr.equals(InetAddress.getByName("localhost")))
     {
       serverAddr = InetAddress.getLocalHost();
     }

     for (int i=0; i<agentList.length; i++)
     {
       InetAddress agentAddr = agentList[i].getInetAddress();

       // The first agent whose address equals the server's is returned.
       if (agentAddr.equals(serverAddr))
       {
         return agentAddr;
       }
     }

     // This is reached only when no agent address matched, including when the agent list is empty.
     throw new StoradeException("did not find an agent on "+serverAddr);
   }              
}
