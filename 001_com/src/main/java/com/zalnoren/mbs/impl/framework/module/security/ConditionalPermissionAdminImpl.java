/*
 * Implements the OSGi conditional permission admin: infos are kept in a name map and an ordered
 * priority list, saved to a compact binary state stream, and turned into AccessControlContexts for
 * bundle signers. The constructor loads the stream through optional inflate and XOR layers into a
 * byte window read by ensureCapacity, readInt and readUTF; save writes the same layout in the same
 * order. Standard types and parameters are stored as indices into fixed string tables, anything
 * else as an index marker followed by a UTF string. Changes go through addCPI and
 * deleteConditionalPermissionInfo under MONITOR, copying the list when enumerations share it, and
 * then update the permission sets of the system and of the bundles.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.framework.certmanager.DNChainMatching;
import com.zalnoren.mbs.framework.condpermadmin.MbsConditionalPermissionAdmin;
import com.zalnoren.mbs.framework.pbxorio.PBXORInputStream;
import com.zalnoren.mbs.framework.pbxorio.PBXOROutputStream;
import com.zalnoren.mbs.framework.policy.FunctionalGroup;
import com.zalnoren.mbs.framework.security.CPAAccess;
import com.zalnoren.mbs.framework.security.PAAccess;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FrameworkLauncher;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.security.AccessControlContext;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.osgi.framework.Bundle;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Most state is static, so every instance sees the same list, counters and tables; cpiMap is the
 * only per-instance store and is filled by the constructor.
 */
public final class ConditionalPermissionAdminImpl implements ConditionalPermissionAdmin,MbsConditionalPermissionAdmin{

  /* Empty enumeration used if there is no conditional permission infos */
  private static final Enumeration EMPTY_ENUM = new Vector(0).elements();
  
  /* Used for synchronization */
  static final Object MONITOR = new Object();
  
  // Prefix of the generated names of conditional permission infos
  static final String CPA_ID = "CPA_ID_";

  /* the cpas modification count */
  static int modificationCount = 0;

  // OSGi test case workaround
  static boolean tcFix = Framework.osgi_tc_hacks;

  /* Map for all exist Conditional Permission info object */
  HashMap cpiMap = null;
  
  /**
   * Priority order: getAccessControlContext0 walks it from index 0 upward, and addCpi inserts by
   * position, so an entry's index decides which decision is met first.
   */
  static ArrayList cpiList = null;

  /**
   * Number of enumerations handed out since the last copy; while it is above zero, the next
   * modification clones the list instead of editing the one those enumerations iterate.
   */
  static int cpiListShared = 0;
  /**
   * Mirrors the number of entries in cpiList; some readers check it without MONITOR as a fast test
   * for "no infos".
   */
  static int cpiSize =0;
  /**
   * save writes nothing while this is false; load sets it only when at least one entry was read,
   * and addCPI sets it on every add.
   */
  static boolean storeCPIs = false;

  /**
   * XOR key for the PBXOR streams; the static block below overwrites these bytes when encryption
   * is on.
   */
  private static final byte[] mask = new byte[] {1,2,3,7}; 

  private static final boolean crypt = Framework.getBoolean("mbs.policy.crypt");

  static {
    // Replaces the key with four bytes derived from the serial number hash.
    if(crypt) {
      // hashCode is an int, so the shifts below take only its low 32 bits; sign extension into the
      // upper half of the long never reaches the key.
      long l = FrameworkLauncher.serialNumber.hashCode() ^ 7; 
      // Bytes are taken most significant first: for l = 0x0A0B0C0D the key becomes {0x0A, 0x0B,
      // 0x0C, 0x0D}.
      mask[0] = (byte)(l>>>24);
      mask[1] = (byte)(l>>>16);
      mask[2] = (byte)(l>>>8);
      mask[3] = (byte)(l>>>0);
    }
  }

  /**
   * When set, the state stream is deflated on save and inflated on load.
   */
  private static final boolean zip = Framework.getBoolean("mbs.security.condperms.zip");

  /**
   * Buffer size for the deflate and inflate streams and for the buffered writer; without zip it is
   * also the size of the read window in load.
   */
  private static final int bufSize = Framework.getInt("mbs.security.condperms.buffSize", 8192);

  /**
   * Stream being read by load, shared with the read helpers through this field and their
   * parameter.
   */
  InputStream is;

  // version of the input or output stream
  static final int ver = 2; 

  /**
   * Read window of load: bytes from pos up to size are read but not yet consumed.
   */
  byte[] buff;
  int pos;
  int size;

  /**
   * Condition type names stored by index; saved data holds positions into this table, so an
   * existing entry must keep its position.
   */
  static final String[] COND_TYPES;
  /**
   * Equals COND_TYPES.length (4); written when a type is not in the table, and then followed by
   * the type name as UTF.
   */
  static final int COND_TYPE_OTHER;
  static final String[] COND_PARAMS;
  /**
   * Equals COND_PARAMS.length (2) and marks a condition argument written as UTF.
   */
  static final int COND_PARAMS_OTHER;
  /**
   * Permission type names stored by index; saved data refers to entries by position.
   */
  static final String[] PERM_TYPES;
  /**
   * Equals PERM_TYPES.length (21); a type index of 21 is followed by the type name in UTF.
   */
  static final int PERM_TYPE_OTHER;
  // index stored for a null permission name or actions
  static final int PERM_PARAM_NULL = 1000;
  /**
   * Shared table for permission names and actions, for example name "read" is stored as 1 and
   * actions "*" as 2.
   */
  static final String[] PERM_PARAMS;
  /**
   * Equals PERM_PARAMS.length (29); a value such as "/tmp/x" is stored as 29 followed by the UTF
   * string.
   */
  static final int PERM_PARAM_OTHER;

  static {
    /////////////COND_TYPES////////////////
    // CONDITIONS MUST BE ADDED AFTER COND_TYPES_OTHER
    // BUT THEY MUST BE PUT ONLY BEFORE THIS LINE
    // IF YOU ADD A CONDITION AFTER IT THE ORDER IN WHICH 
    // STANDARD CONDITIONS APPEAR WON'T CORRESPOND TO THAT 
    // OF map COND_TYPES
    //TODO: COND_TYPES and PERM_TYPES ... final arrays may not be accessible
    //TODO: e.g. they MUST be cloned if returned somewhere
    COND_TYPES = new String[] {
      "org.osgi.service.condpermadmin.BundleSignerCondition",
      "org.osgi.service.condpermadmin.BundleLocationCondition",
      "org.osgi.util.mobile.UserPromptCondition",
      "com.zalnoren.mbs.services.midpsignercondition.MIDPSignerCondition",
    };
    COND_TYPE_OTHER = COND_TYPES.length;
    ///////////////////////////////////////
    COND_PARAMS = new String[] {
      "ONESHOT,SESSION,BLANKET",
      "BLANKET",
    };
    COND_PARAMS_OTHER = COND_PARAMS.length;
   
    //////////////PERM_TYPES///////////////
    // PERMISSIONS MUST BE ADDED AFTER PERM_TYPE_OTHER
    // BUT THEY MUST BE PUT ONLY BEFORE THIS LINE 
    // IF YOU ADD A PERMISSION AFTER IT THE ORDER IN WHICH 
    // STANDARD PERMISSIONS APPEAR WON'T CORRESPOND TO THAT 
    // OF map PERM_TYPES
    PERM_TYPES = new String[] {
      "org.osgi.framework.AdminPermission",
      "org.osgi.framework.ServicePermission",
      "org.osgi.framework.PackagePermission",
      "org.osgi.framework.BundlePermission",
      // R4 Permissions
      "org.osgi.service.cm.ConfigurationPermission",
      "org.osgi.service.event.TopicPermission",
      "org.osgi.service.deploymentadmin.spi.DeploymentCustomizerPermission",
      "org.osgi.service.monitor.MonitorPermission",
      "org.osgi.service.application.ApplicationAdminPermission",
      "org.osgi.service.deploymentadmin.DeploymentAdminPermission",
      // Permissions taken from XML files
      "info.dmtree.security.DmtPermission",
      "info.dmtree.security.DmtPrincipalPermission",
      "info.dmtree.security.AlertPermission",
      // Java Permissions
      "java.util.PropertyPermission",
      "java.lang.reflect.ReflectPermission",
      "java.net.SocketPermission",
      "java.security.AllPermission",
      "java.security.SecurityPermission",
      "java.lang.RuntimePermission",
      "java.io.FilePermission",
      "java.io.SerializablePermission",
    };
    PERM_TYPE_OTHER = PERM_TYPES.length;
    //////////////
    PERM_PARAMS = new String[] {
      "",
      "read",
      "*",
      "*/*",
      "import",
      "export",
      "get",
      "register",
      "provide",
      "require",
      "host",
      "fragment",
      "write",
      "execute",
      "delete",
      "accept",
      "connect",
      "listen",
      "<<SELF>>",
      "<<ALL FILES>>",
    // R4
      "subscribe",
      "metadata",
      "publish",
      "lifecycle",
      "schedule",
      "privatearea",
      "class",
      "configure",
      // taken from the permissions xml files
      "suppressAccessCheck",
    };
    PERM_PARAM_OTHER = PERM_PARAMS.length;
  }

  // additional types and parameters, indexed from the *_ADD offsets
  static int additionalVer = 0;
  /**
   * An index above the matching *_OTHER value is looked up in the *_ADD array after subtracting
   * this offset; additionalVer is written to and checked against the stream so that a stream from
   * a different set of additional tables is rejected.
   */
  static int COND_TYPE_ADD = 0;
  static String[] COND_TYPES_ADD = null;
  static int COND_PARAM_ADD = 0;
  static String[] COND_PARAMS_ADD = null;
  static int PERM_TYPE_ADD = 0;
  static String[] PERM_TYPES_ADD = null;
  static int PERM_PARAM_ADD = 0;
  static String[] PERM_PARAMS_ADD = null;

  long parseTime = 0;
  long time = 0;
  /**
   * Loads the stored conditional permission infos.
   * @throws Exception if error occurs while loading.
   */
  public ConditionalPermissionAdminImpl() throws Exception {
    // Gives ConditionalPermissionInfoImpl its static reference to this admin; this happens before
    // load creates any infos.
    ConditionalPermissionInfoImpl.setConditionalPermissionAdminImpl(this);
    // Opens the state stream with flag false and falls back to flag true when that yields nothing;
    // with neither stream the admin starts empty.
    InputStream in = Framework.storage.getStateFileInputStream(8,false);
    if(in==null) {
      in = Framework.storage.getStateFileInputStream(8,true);
    }
    if(in!=null) {
      load(in);
    }
    // Reached with null fields when there was no stream, the version check failed, or the stream
    // held zero entries, because load only assigns the fields after a full, successful parse.
    if(cpiMap == null){
      cpiMap = new HashMap(3);
      cpiList = new ArrayList(3);
    }
  }
  
  /**
   * Returns the list of conditional permission infos for modification,
   * copying it first if it is shared by an enumeration.
   */
  static ArrayList getCPIListForMod(){
    // Copy-on-write: open ListEnum iterators keep the old list, writers get the clone, and the
    // counter restarts at zero. Callers hold MONITOR so the clone and the swap are not interleaved
    // with other writers.
    if(cpiListShared > 0){
      cpiList = (ArrayList)cpiList.clone();
      cpiListShared = 0;
    }
    return cpiList;
  }
  
  public ConditionalPermissionInfo addConditionalPermissionInfo(
      ConditionInfo[] conds, PermissionInfo[] perms){
    // A null name makes addCPI generate a name from CPA_ID.
    return setConditionalPermissionInfo(null, conds, perms);
  }

  
  public ConditionalPermissionInfo setConditionalPermissionInfo(
      String name, ConditionInfo[] conds, PermissionInfo[] perms) {

    // Marks the current thread for the privileged-thread manager; unmarking happens in finally and
    // only when a thread was marked.
    Thread thread = PrivThManagerImpl.markCurrent0();
    try {
      // The caller must pass the permission check against BasicSecurityImpl.all before anything is
      // changed.
      BasicSecurityImpl.sm.checkPermission(BasicSecurityImpl.all);  
      if(perms == null){
        throw new IllegalArgumentException("PermissionInfo-s can't be null");
      }
      // Without the test-case flag the new info goes to position 0, ahead of all existing infos;
      // with it the info is appended at the end.
      int index = tcFix ? cpiSize : 0;
      // Both branches create an ALLOW info; the privileged path passes the same name, conditions,
      // permissions and the boxed index to Framework.security.doPrivileged.
      return Framework.useDoPrivileged ? (ConditionalPermissionInfo)Framework.security.doPrivileged(52, name, conds, perms, new Integer(index))
        : addCPI(new ConditionalPermissionInfoImpl(name, true, conds, null, null, perms), index, false);
    } catch(Throwable e) {
      // Every failure is logged at level 2 and above; IllegalArgumentException and
      // NullPointerException reach the caller, and any other throwable ends in a null result.
      if(FWLog.LVL >= 2){
        FWLog.instance.warning(0L, NLS.fmt("Exception occurred while setting or creating Conditional Permission Info with name {0}" ,name),e);
      }
      if(e instanceof IllegalArgumentException) {
        throw (IllegalArgumentException) e;
      }
      if(e instanceof NullPointerException) {
        throw (NullPointerException) e;
      }
      return null;
    } finally {
      if (thread != null) {
        PrivThManagerImpl.unmark0(thread);
      }
    }
  }


  /**
   * Builds names such as "CPA_ID_5" and advances the counter to 6; the counter is saved and
   * reloaded, so generated names continue across restarts.
   */
  private synchronized String createID(){
    return new StringBuffer().append(CPA_ID).append(ConditionalPermissionInfoImpl.cp_id++).toString();
  }

  /**
   * Deletes the given ConditionalPermissionInfo.
   * @param cpi the ConditionalPermissionInfo to delete
   * @param fromCommit whether the deletion is part of a commit
   */
  protected void deleteConditionalPermissionInfo(ConditionalPermissionInfoImpl cpi, boolean fromCommit){
    
    // From a commit, map and list are edited directly, without MONITOR, without copying a shared
    // list and without posting a storage event.
    if(fromCommit){
      cpiMap.remove(cpi.name);
      cpiList.remove(cpi);
      cpiSize--;
    } else {
      synchronized(MONITOR){
        cpiMap.remove(cpi.name);
        getCPIListForMod().remove(cpi);
        cpiSize--;
      }
      // Posts the storage event so the changed list can be persisted.
      Framework.events.addEventStorageProps(8);
    }
    
    // Removes the info from the permission sets of the system and of the bundles, with no new
    // check.
    applyProtectionDomain(cpi, true, false);
  

  }

  /**
   * Returns the ConditionalPermissionInfo with the given name.
   * @param name the name of the ConditionalPermissionInfo
   * @return the ConditionalPermissionInfo with the given name or
   * null if there is no such ConditionalPermissionInfo
   */
  public final ConditionalPermissionInfo getConditionalPermissionInfo(String name){
    // Fast path without the lock when no infos exist.
    if(cpiSize==0){
      return null;
    }
  
    synchronized(MONITOR){
      return (ConditionalPermissionInfo)cpiMap.get(name);
    }

  }

  /**
   * Return the ConditionalPermissionInfo-s contained in the ConditionalPermissionAdmin.
   * @return an Enumeration of the ConditionalPermissionInfo-s
   */
  public final Enumeration getConditionalPermissionInfos() {
    synchronized(MONITOR){
      // Empty state returns the shared empty enumeration and does not mark the list as shared.
      if(cpiSize==0)
        return EMPTY_ENUM;
      
      // Counting the share forces the next modification to copy the list, so this enumeration
      // keeps seeing a fixed snapshot.
      cpiListShared++;
      return new ListEnum(cpiList.iterator());
    }
  }

  /**
   * Creates an AccessControlContext out of the given signers.
   * @param signers the signers of the bundles
   * @return AccessControlContext This AccessControlContext provides the permissions of the currently defined ConditionalPermissionInfo-s in priority order.
   */
  public final AccessControlContext getAccessControlContext(String[] signers){
    // With doPrivileged disabled the context is built directly; otherwise a failure in the
    // privileged call is logged and yields null.
    Thread thread = PrivThManagerImpl.markCurrent0();
    try{
      if(!Framework.useDoPrivileged){
        return getAccessControlContext0(signers);
      }
      
      try{
        return (AccessControlContext)Framework.security.doPrivileged(50,signers,null,null,null);      
      }catch(Exception e){
        if (FWLog.LVL >= 2){
          FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}",e.getMessage()),e);            
        }
        return null;
      }        
    } finally {
      if (thread != null) {
        PrivThManagerImpl.unmark0(thread);
      }
    }
  }
  /**
   * Creates an AccessControlContext out of the given signers.
   * @param signers the signers of the bundles
   * @return AccessControlContext This AccessControlContext provides the permissions of the currently defined ConditionalPermissionInfo-s in priority order.
   */
  protected AccessControlContext getAccessControlContext0(String[] signers){
    // Builds a permission collection of decision and permission pairs for each info that applies
    // to the signers, in list order, and wraps it in a single protection domain.
    PermissionCollection permissions;
    synchronized(MONITOR){
      if(cpiSize>0){
        ACCPerms accPerms = new ACCPerms(); 
        permissions = accPerms;
        Vector[] dnChains = null;
        // With null signers dnChains stays null and is passed as such to matchDNChain.
        if(signers != null){
          dnChains = new Vector[signers.length];
          for(int i=0; i< signers.length;i++){
            dnChains[i] = DNChainMatching.getCanonicalDNChain(signers[i]);
          }
        }
        PermissionCollection perms = null;
        Permission p = null;
        ConditionalPermissionInfoImpl condPermInfo = null;
        ConditionInfo condInfo[] = null;
        // only infos whose conditions are all matching signer conditions apply
        l1: for(int i=0; i<cpiSize; i++){
          condPermInfo = (ConditionalPermissionInfoImpl)cpiList.get(i);
          condInfo = condPermInfo.conds;
          boolean negate = false;
          if(condInfo != null){
            for(int k=0;k<condInfo.length;k++){
              // The condition class is loaded once and cached; only its name is compared with the
              // condition type.
              if(!(bundleSignerConditionClass == null ? bundleSignerConditionClass = loadClass("org.osgi.service.condpermadmin.BundleSignerCondition") : bundleSignerConditionClass).getName().equals(condInfo[k].getType())){
                continue l1;
              }
              String[] args = condInfo[k].getArgs();
              // A signer condition takes one or two arguments; any other count throws and ends the
              // whole method.
              if(args.length>2 || args.length<1){
                throw new IllegalArgumentException(NLS.fmt("Illegal arguments for condition : {0}", condInfo[k])); 
              }
              // Parsed DN chains are cached on the info, one slot per condition, and computed only
              // on first use.
              if(condPermInfo.dnChains == null){
                condPermInfo.dnChains = new Vector[condInfo.length];
              }
              if(condPermInfo.dnChains[k] == null){
                condPermInfo.dnChains[k] = DNChainMatching.getCanonicalDNChain(args[0]);
              }
              
              // A second argument "!" negates the match: with a match and no negation the info
              // applies, with no match and "!" it also applies, and the two mixed cases skip it.
              negate = args.length==2 ? "!".equals(args[1]) : false;
              if(!(negate^DNChainMatching.matchDNChain(dnChains, condPermInfo.dnChains[k]))){
                continue l1;
              }
            }
          }
          // Permissions that PermissionAdminImpl cannot create come back as null and are left out.
          PermissionInfo[] addPermInfos = condPermInfo.getPermissionInfosInternal();
          perms = new Permissions();
          for(int j=0; j<addPermInfos.length; j++){
            p = PermissionAdminImpl.getPermission(null,addPermInfos[j],null);
            if(p!=null){
              perms.add(p);
            }
          }
          if(accPerms.permsList == null){
            accPerms.permsList = new ArrayList(4);
          }
          // permsList alternates decision and collection, e.g. an allow info then a deny info give
          // [TRUE, perms1, FALSE, perms2].
          accPerms.permsList.add(condPermInfo.getAccessDecision() == ConditionalPermissionInfo.ALLOW ? Boolean.TRUE : Boolean.FALSE);
          accPerms.permsList.add(perms);
        }
      } else {
        // With no infos at all the context carries the default permissions instead.
        permissions = Utils.getDefaultPermissions();
      }
    }
    // The domain has no code source, so it is judged only by the collected permissions.
    return new AccessControlContext(new ProtectionDomain[]{new ProtectionDomain(null, permissions)});
  }
  
  /**
   * Create a ConditionalPermissionInfo with the given encoded String
   * @param encoded
   * @return ConditionalPermissionInfo
   */
  public final ConditionalPermissionInfo newConditionalPermissionInfo(
      String encoded) {
    // Parsing of the encoded form is left to ConditionalPermissionInfoImpl and does not add
    // anything to this admin.
    return ConditionalPermissionInfoImpl.newEncoded(encoded);
  }

  /**
   * Create a ConditionalPermissionInfo with the given name, ConditionInfo-s, PermissionInfo-s and access decision
   * @param name
   * @param conditions
   * @param permissions
   * @param access
   * @return the new ConditionalPermissionInfo
   */
  public final ConditionalPermissionInfo newConditionalPermissionInfo(String name, 
      ConditionInfo[] conditions, PermissionInfo[] permissions, String access){
    // Conditions may be null but permissions may not; the new info is not added until an update is
    // committed.
    if(permissions == null){
      throw new IllegalArgumentException("PermissionInfo-s can't be null");
    }
    return new ConditionalPermissionInfoImpl(name, conditions, permissions,access);    
  }
  
  /**
   * Creates a ConditionalPermissionUpdate that can modify the current ConditionalPermissionInfo-s.
   * @return the new ConditionalPermissionUpdate
   */
  public final ConditionalPermissionUpdate newConditionalPermissionUpdate(){
    // The update receives this admin so that its commit can call addCPI and
    // deleteConditionalPermissionInfo.
    return new ConditionalPermissionUpdateImpl(this);
  }

  /**
   * Stream layout: ints ver and additionalVer, long cp_id, int entry count, then per entry the UTF
   * name, an access byte, the conditions and the permissions, each as table indices with UTF only
   * for the *_OTHER marker.
   */
  private void load(InputStream in)throws Exception {
    boolean useBuffer = true;
    // Inflate wraps the raw stream and XOR wraps inflate, the reverse of the layering in save;
    // with zip the read window grows to 40960 bytes instead of bufSize.
    if(zip) {
      in = new InflaterInputStream(in, new Inflater(false), bufSize);
      useBuffer = false;
    }
    if(crypt) {
      in = new PBXORInputStream(in, mask);
    }
    // Group definitions decide below which stored permission types are functional groups.
    Dictionary groups = FwImplAccess.loadFunctionalPermissionGroups(true); 
    buff = new byte[useBuffer ? bufSize : 40960];
    is = in;
    
    // Parsed into locals so the fields stay unchanged if parsing stops on an error or a version
    // mismatch.
    HashMap cpiMap = null;
    ArrayList cpiList = null;
    ConditionalPermissionInfo cpi = null;
    int all = 0;
    size=0;
    pos=0;
    try{
      // One capacity check covers both following ints, which are read without their own check.
      ensureCapacity(8, is);
      int v = readInt(false, is);
      if(v != ver){
        if (FWLog.LVL >= 4)
          if(FWLog.securitySimple || FWLog.securityIntermediate || FWLog.securityFull){
            FWLog.instance.debug(0L,NLS.fmt("Wrong CPI File Version: {0} = {1}", String.valueOf(ver), String.valueOf(v)),null);
          }
        return;
      }

      int av = readInt(false, is);
      if(av != additionalVer){
        if (FWLog.LVL >= 4)
          if(FWLog.securitySimple || FWLog.securityIntermediate || FWLog.securityFull){
            FWLog.instance.debug(0L,NLS.fmt("Wrong Additional CPI File Version: {0} != {1}", String.valueOf(additionalVer), String.valueOf(av)), null);
          }
        return;
      }
      
      CPAAccess cpaAccess = Framework.cpaAccess;
      PAAccess paAccess = Framework.paAccess;
    
      // Reserves 12 bytes: the two halves of cp_id and the entry count.
      ensureCapacity(12, is);
      
      // read all entries
      ConditionalPermissionInfoImpl.cp_id = (long)readInt(false, is) << 32 | readInt(false, is) & 0xFFFFFFFFL;
      all = readInt(false, is);

      boolean accessType;
      String id;
      int len;
      PermissionInfo[] allPermInfos;
      ConditionInfo[] conditionInfos;
      if(all > 0) {
        cpiMap = new HashMap(all*2);
        cpiList = new ArrayList(all);
        for(int k=0; k<all; k++) {
          id = readUTF(is);
          // Covers the access byte and the condition count.
          ensureCapacity(5, is);
          // Byte 1 means ALLOW; any other value is read as deny.
          accessType = buff[pos++] == 1;
          int itype;
          String condType;
          len = readInt(false, is);
          conditionInfos = new ConditionInfo[len];
          if(len!=0){
            int paramsLen;
            String[] params;
            int[] iparams;
            condType = null;
            for(int i=0; i<len; i++){
              // Index equal to COND_TYPE_OTHER means a UTF type name follows; lower indices use
              // the fixed table, higher ones the additional table.
              condType = (itype=readInt(true, is))== COND_TYPE_OTHER ? readUTF(is) :
                        (itype< COND_TYPE_OTHER ? COND_TYPES[itype] : COND_TYPES_ADD[itype- COND_TYPE_ADD]);
              paramsLen = readInt(true, is);
              params = null;
              iparams = null;
              if(paramsLen != 0){
                params = new String[paramsLen];
                iparams = new int[paramsLen];
                for(int j=0; j< paramsLen; j++){
                  iparams[j] = readInt(true, is);
                  params[j] = iparams[j] == COND_PARAMS_OTHER ? 
                              readUTF(is) : (iparams[j] < COND_PARAMS_OTHER ? 
                                              COND_PARAMS[iparams[j]] 
                                                : COND_PARAMS_ADD[iparams[j] - COND_PARAM_ADD]);
                }
              }
              // The indices are kept inside the ConditionInfo so save can write them back
              // unchanged.
              conditionInfos[i] = cpaAccess.createConditionInfo(condType, itype, params, iparams);
            }
          }

          int groupsLen, nonGroupInfosLen;
          int iname, iactions;
          PermissionInfo[] nonGroupInfos = null;

          len = readInt(true, is);
          allPermInfos = new PermissionInfo[len];

          String[] groupNames = null;

          if(len!=0){
            // Reserves the group count and the non-group count.
            ensureCapacity(8,is);
            
            groupsLen = readInt(false,is);
            nonGroupInfosLen = readInt(false,is);
            PermissionInfo[] groupInfos = null;

            if(groupsLen != 0)
              groupNames = new String[groupsLen];
            
            if(nonGroupInfosLen != 0)
              nonGroupInfos = new PermissionInfo[nonGroupInfosLen];

            PermissionInfo  info = null;
            String permType = null;
            String name = null;
            String actions = null;
            
            int nonGroupCounter = 0;
            int groupCounter = 0;
            
            for(int i=0; i< len; i++){          
              permType = ((itype = readInt(true,is))==PERM_TYPE_OTHER ? 
                                      readUTF(is) : (itype< PERM_TYPE_OTHER ? 
                                          PERM_TYPES[itype] : PERM_TYPES_ADD[itype - PERM_TYPE_ADD]));
              
              // A type counts as a group only when not every permission is a non-group one and the
              // group definitions give it a permission list; for a group no name or actions were
              // written, matching save.
              if(nonGroupInfosLen!=len
                  && groups!=null 
                  && groups.get(permType) != null
                  && (groupInfos = ((FunctionalGroup)groups.get(permType)).getPermissions())!=null){
                
                // Caches the group definition for later saves and lookups, only when not cached
                // yet.
                if(ConditionalPermissionInfoImpl.ALL_GROUPS.get(permType) == null){
                  // if it wasn't cached there, add it
                  ConditionalPermissionInfoImpl.ALL_GROUPS.put(permType, new FunctionalPermissionGroup(permType, groupInfos));
                }
                
                groupNames[groupCounter++] = permType;
                // Placeholder info for a group, with empty name and actions at table index 0.
                info = paAccess.createPermissionInfo(permType, itype, PERM_PARAMS[0], 0, PERM_PARAMS[0], 0);
              } else {
                // Name and actions each read an index: PERM_PARAM_NULL gives null,
                // PERM_PARAM_OTHER reads UTF, lower indices use PERM_PARAMS and higher ones the
                // additional table.
                info = paAccess.createPermissionInfo(permType, 
                            itype, 
                             (name=((iname = readInt(true,is))==PERM_PARAM_NULL ? null 
                                       : (iname == PERM_PARAM_OTHER ? readUTF(is) 
                                             : (iname< PERM_PARAM_OTHER ? PERM_PARAMS[iname] 
                                                  : PERM_PARAMS_ADD[iname - PERM_PARAM_ADD])))),
                             iname, 
                             (actions=((iactions = readInt(true,is))==PERM_PARAM_NULL ? null 
                                      : (iactions == PERM_PARAM_OTHER ? readUTF(is) 
                                          : (iactions< PERM_PARAM_OTHER ? PERM_PARAMS[iactions] 
                                                : PERM_PARAMS_ADD[iactions - PERM_PARAM_ADD])))),
                             iactions);
                
                nonGroupInfos[nonGroupCounter++] = info;
              }
              allPermInfos[i] = info;
            }
          }
          // The info keeps the full permission list in stored order plus the split into standalone
          // permissions and group names.
          cpiMap.put(id, cpi = new ConditionalPermissionInfoImpl(id, accessType, conditionInfos, nonGroupInfos, groupNames, allPermInfos));
          cpiList.add(cpi);
        }
      }
    } finally {
      // Close failures are ignored; the buffer is released even when parsing throws.
      try{
        is.close();
      } catch(Exception e){}
      buff = null;
    }
    this.cpiMap = cpiMap;
    ConditionalPermissionAdminImpl.cpiList = cpiList;
    cpiSize = all;
    // After an empty load save stays a no-op until something is added.
    storeCPIs = cpiSize > 0;
  }

  /**
   * Makes at least len unread bytes available from pos, moving the unread tail to the front and
   * refilling until the buffer is full or the stream ends; requests above 4096 bytes are refused.
   */
  private void ensureCapacity(final int len,final InputStream is) throws IOException {
    if(len > 4096) {
      throw new IOException(NLS.fmt("Bad Size: {0}", String.valueOf(len)));
    }
    int all = size - pos;
    if(all < len) {
      // E.g. size 100, pos 98 and len 4: the two unread bytes move to 0 and 1, size becomes 2, and
      // reading continues at index 2.
      System.arraycopy(buff, pos, buff, 0, all);
      pos = 0;
      size = all;
      int read;
      do {
        read = is.read(buff, size, buff.length - size);
        if(read == -1) {
          // End of stream is accepted once enough bytes are buffered; otherwise it is reported as
          // an unexpected EOF.
          if(size >= len) break;
          throw new IOException("Unexpected EOF");  
        }
      } while((size += read) < buff.length);
    }
  }

  /**
   * Big-endian int; pass false only when an earlier ensureCapacity already reserved the four
   * bytes.
   */
  int readInt(final boolean checkCapacity, final InputStream is)throws IOException {
    if(checkCapacity){
      ensureCapacity(4, is);
    }
    int res = (buff[pos]&0xFF) << 24 | (buff[pos + 1]&0xFF)<< 16 | (buff[pos + 2]&0xFF)<< 8 | buff[pos + 3]&0xFF;
    pos += 4;
    return res;
  }
  
  short readShort(final boolean checkCapacity,final InputStream is)throws IOException {
    if(checkCapacity){
      ensureCapacity(2, is);
    }
    short res = (short)((buff[pos]&0xFF)<< 8 | buff[pos + 1]&0xFF);
    pos += 2;
    return res;
  }
  
  /**
   * Decodes modified UTF-8 as written by writeUTF: a two-byte byte length, then one- to three-byte
   * sequences; strlen counts chars and can end below utflen.
   */
  String readUTF(final InputStream is)throws IOException {
    int utflen = readShort(true,is);
    char str[] = new char[utflen];
    int char2,char3;
    int count = 0;
    int strlen = 0;
    int c;
    // The whole encoded string is buffered at once, so the loop below never refills.
    ensureCapacity(utflen,is);
    while (count < utflen) {
      c = buff[pos++] & 0xff;
      switch (c >> 4) {
         case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
          // 0xxxxxxx
          count++;
          str[strlen++] = (char)c;
          break;
         case 12: case 13:
          // 110x xxxx   10xx xxxx
          count += 2;
          // A multi-byte sequence may not run past the declared length.
          if (count > utflen)
             throw new UTFDataFormatException();
          char2 = buff[pos++] & 0xff;
          if ((char2 & 0xC0) != 0x80)
             throw new UTFDataFormatException();
          // E.g. 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, the char é.
          str[strlen++] = (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
          break;
         case 14:
          // 1110 xxxx  10xx xxxx  10xx xxxx
          count += 3;
          if (count > utflen)
            throw new UTFDataFormatException();
          char2 = buff[pos++] & 0xff;
          char3 = buff[pos++] & 0xff;
          if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
            throw new UTFDataFormatException();
          str[strlen++] = (char)(((c & 0x0F) << 12) |
                                 ((char2 & 0x3F) << 6) |
                                 ((char3 & 0x3F) << 0));
          break;
      // Leading bytes 10xx xxxx and 1111 xxxx are rejected.
      default:
         throw new UTFDataFormatException();
      }
    }
    return new String(str, 0, strlen);
  }

  /**
   * Writes the layout that load reads, under MONITOR so the list cannot change mid-write; failures
   * are logged and not thrown.
   */
  void save() {
    if(storeCPIs) {
      synchronized(MONITOR){
        OutputStream out = null;
        try{
          out = Framework.storage.getStateFileOutputStream(8);
          boolean useBuffer = true;
          if(zip) {
            // Deflate sits next to the file and XOR is applied before it, so load must inflate
            // first and un-XOR second.
            out = new DeflaterOutputStream(out, new Deflater(8), bufSize);
            useBuffer = false;
          }
          if(crypt) {
            out = new PBXOROutputStream(out, mask);
          }
          // Only the unzipped stream is buffered; the deflate stream buffers itself.
          if(useBuffer) {
            out = new BufferedOutputStream(out, bufSize);
          }
          PDataStream.writeInt(ver, out);
          PDataStream.writeInt(additionalVer, out);
          
          // Saving the counter keeps createID from reusing names after a reload.
          PDataStream.writeLong(ConditionalPermissionInfoImpl.cp_id, out);
          PDataStream.writeInt(cpiSize, out);
          Iterator en = cpiList.iterator();

          CPAAccess cpaAccess = Framework.cpaAccess;
          PAAccess paAccess = Framework.paAccess;

          ConditionalPermissionInfoImpl cpi;
   
          int type = 0;
          ConditionInfo[] conditionInfos = null;
          int[] params = null;
          String[] sparams = null;
          PermissionInfo[] allPermInfos = null;
          PermissionInfo[] nonGroupPermissions = null;
          String[] groupNames = null;
       
          while(en!=null && en.hasNext()){
            cpi = (ConditionalPermissionInfoImpl)en.next();
            cpi.added = true;
            PDataStream.writeUTF(cpi.name, out);
            // One byte: 1 for allow, 0 for deny, as tested in load.
            out.write(cpi.allow?1:0);
           
            conditionInfos = cpi.conds;
            // Null conditions are stored as count 0, so after a reload the info holds an empty
            // array rather than null.
            if(conditionInfos==null){
              PDataStream.writeInt(0, out);
            }else{
              PDataStream.writeInt(conditionInfos.length, out);
              for(int i=0; i< conditionInfos.length; i++){
                PDataStream.writeInt(type = cpaAccess.getIType(conditionInfos[i]), out);
                if(type == COND_TYPE_OTHER)
                  PDataStream.writeUTF(conditionInfos[i].getType(), out);

                params = cpaAccess.getIparams(conditionInfos[i]);
                // Without stored indices the condition is written with no parameters.
                if(params==null) {
                  PDataStream.writeInt(0, out);
                  continue;
                }
                sparams = conditionInfos[i].getArgs();
                PDataStream.writeInt(params.length, out);
                for(int j=0; j<params.length; j++){
                  PDataStream.writeInt(params[j], out);
                  if(params[j] == COND_PARAMS_OTHER){
                    PDataStream.writeUTF(sparams[j], out);
                  }
                }
              }
            }

            allPermInfos = cpi.permInfos;
            nonGroupPermissions = cpi.nonGroupPermissions;
            groupNames = cpi.groupNames;
          
            // An empty permission list writes only its count, and load then reads neither the
            // group count nor the non-group count.
            if(allPermInfos==null || allPermInfos.length==0){
              PDataStream.writeInt(0, out);
              continue;
            }

            PDataStream.writeInt(allPermInfos.length, out);
            // The two counts let load size its arrays before reading the permissions.
            PDataStream.writeInt(groupNames == null ? 0 : groupNames.length, out);
            PDataStream.writeInt(nonGroupPermissions == null ? 0 : nonGroupPermissions.length, out);

            for(int i=0; i< allPermInfos.length; i++){
              PDataStream.writeInt(type = paAccess.getIType(allPermInfos[i]), out);
              if(type == PERM_TYPE_OTHER)
                PDataStream.writeUTF(allPermInfos[i].getType(), out);
              // a group is stored by its type only, without name and actions
              if(ConditionalPermissionInfoImpl.ALL_GROUPS.get(allPermInfos[i].getType()) == null){
                // Name and actions are written only for non-group permissions; load reads them
                // under its own group test, so both sides must agree on which types are groups.
                PDataStream.writeInt(type = paAccess.getIName(allPermInfos[i]), out);
                if(type == PERM_PARAM_OTHER)
                  PDataStream.writeUTF(allPermInfos[i].getName(), out);
                 
                PDataStream.writeInt(type = paAccess.getIActions(allPermInfos[i]), out);
                if(type == PERM_PARAM_OTHER)
                  PDataStream.writeUTF(allPermInfos[i].getActions(), out);
              }
            }
          }
        } catch(Exception e) {
          if(FWLog.LVL >= 1){
            FWLog.instance.error(0L,"Error while saving!", e);
          }
        } finally {
          if(out != null) {
            try{
              out.flush();
              out.close();
            } catch(Exception ex) {
              if(FWLog.LVL >= 1){
                FWLog.instance.error(0L,"Error occured while flushing or closing stream", ex);
              }
            } 
          }
        }
      }
    } 
  }

  /**
   * Takes the text between '(' and the character before the first quote, or up to ')' when there
   * is no quote, trimmed: "(org.osgi.framework.PackagePermission \"x\" \"import\")" gives the type
   * name and "(MyGroup)" gives "MyGroup".
   */
  private static final String extractPossibleGroupName(String encodedPI){
    int firstQuote = encodedPI.indexOf('"');      
    firstQuote = (firstQuote == -1) ? encodedPI.indexOf(')') : (firstQuote-1);
    return (encodedPI.substring(encodedPI.indexOf('(')+1, firstQuote)).trim();
  }
  
  /**
   * Initializes the conditional permissions of the given bundle.
   */
  public void initializeCPA(Bundle b) {
    // Only framework bundles are accepted; the bundle's permission set is initialized under its
    // own lock.
    if(b instanceof BundleImpl){
      BundleImpl bi = (BundleImpl)b;
      PPermissions pr = (PPermissions)FwImplAccess.getPerms(bi);
      synchronized(pr){
        pr.initializeCPA();
      }
    } else{
      throw new IllegalArgumentException("Not a valid bundle object");
    }
  }
  

  
  
  /* Misc methods */
  
  ConditionalPermissionInfoImpl addCPI(ConditionalPermissionInfoImpl cpi, int index, boolean fromCommit){
    // Splits the permissions into group names and standalone permissions, names the info if
    // needed, inserts it at index and applies it to all permission sets.
    PermissionInfo[] perms = cpi.permInfos;
    ConditionInfo[] conds = cpi.conds;
  
    boolean exists = false;
    
    Dictionary groups = FwImplAccess.loadFunctionalPermissionGroups();    
    String[] groupNamesArray = null;
    
    PermissionInfo[] permsParam = null;
    ArrayList standalonePermissions = null;

    // Without group definitions every permission stays standalone.
    if(groups != null && groups.size() != 0){
      ArrayList groupNames = null;
      String possibleGroupName = null;
      FunctionalGroup funcGroup = null;
      PermissionInfo[] groupPerms = null;
      FunctionalPermissionGroup tmp = null;
      
      for(int i=0;i< perms.length;i++){
        // try extracting a group name
        possibleGroupName = extractPossibleGroupName(perms[i].getEncoded());
        if(possibleGroupName != null){
          funcGroup = (FunctionalGroup)groups.get(possibleGroupName);          
          // A group is recorded by name only when its definition has permissions; its cached entry
          // is refreshed when missing or when its permissions differ.
          if(funcGroup != null && (groupPerms = funcGroup.getPermissions()) != null){
            if(groupNames == null) groupNames = new ArrayList(5);            
            groupNames.add(possibleGroupName);

              tmp = (FunctionalPermissionGroup)ConditionalPermissionInfoImpl.ALL_GROUPS.get(possibleGroupName); 
              if(tmp==null || !tmp.perms.equals(groupPerms)){
                // if it wasn't cached there or has changed, add it
                ConditionalPermissionInfoImpl.ALL_GROUPS.put(possibleGroupName, new FunctionalPermissionGroup(possibleGroupName, groupPerms));
              }
          } else{
            // no such group: keep it as a standalone permission
            if(null==standalonePermissions){
              standalonePermissions = new ArrayList(5);
            }
            standalonePermissions.add(perms[i]);
          }          
        } else {
          // no group name: keep it as a standalone permission
          if(null==standalonePermissions){
            standalonePermissions = new ArrayList(5);
          }
          standalonePermissions.add(perms[i]);
        }
      }

      // When any group was found, permsParam stays null if there are no standalone permissions;
      // with no groups found it is a copy of all permissions.
      if(groupNames!=null){
        groupNamesArray =  new String[groupNames.size()];
        groupNames.toArray(groupNamesArray);
        if(standalonePermissions!=null){
          permsParam = new PermissionInfo[standalonePermissions.size()];
          standalonePermissions.toArray(permsParam);
        }
      }else{
        permsParam = perms.clone(); 
      }
    } else{
      permsParam = perms.clone();
    }
    
    if(cpi.name == null){
      cpi.name = createID();
    }
    // The full permission list is kept alongside the split for save and for reading back.
    cpi.reset(conds, permsParam, groupNamesArray, perms); 

    if(fromCommit){
      addCpi(cpi, index);
    } else{
      // it is not from commit
      synchronized(MONITOR){      
        // Called for its effect only: it swaps in a private copy of a shared list before addCpi
        // edits the cpiList field.
        getCPIListForMod();
        addCpi(cpi, index);
      }
      Framework.events.addEventStorageProps(8);
    }
    
    // Checks the new info against existing permission sets; with exists false nothing is deleted
    // first.
    applyProtectionDomain(cpi, exists, true);

    storeCPIs = true;
    
    return cpi;
  }

  /**
   * Adding under an existing name removes the old entry and keeps the count: in A, B, C a new B at
   * index 0 gives B, A, C with size 3, and a new D at 0 gives D, A, B, C with size 4.
   */
  void addCpi(final ConditionalPermissionInfoImpl cpi, final int index){
    Object origCpi = cpiMap.put(cpi.name, cpi);
    if(origCpi!=null){
      cpiList.remove(origCpi);
    }
    
    // index equal to cpiSize means append, which also covers a replacement where the list has just
    // become one entry shorter.
    if(index == cpiSize){
      cpiList.add(cpi);
    } else{
      cpiList.add(index, cpi);
    }
    if(origCpi==null){
      cpiSize++;
    }
  }
  
  
  /**
   * Deletes and/or checks the given info in the permissions of the system and of all bundles.
   */
  private final static void applyProtectionDomain(final ConditionalPermissionInfoImpl cpi, final boolean delete, final boolean check){
    // With delete and check both true, the deletion runs before the check in each permission set.
    PPermissions pp = null;
    ProtectionDomain bpd = null;
    Bundle[] bundles = Framework.bundles.getBundles();
    // apply to the system permissions only with a custom protection domain
    // and without the useMark workaround
    if(Framework.customPD && !Framework.useMark){
      pp = (PPermissions)FwImplAccess.getSystemPermissions();
      if(delete){
        pp.deleteConditionalPermissionInfo(cpi);
      }
      if(check){
        pp.checkConditionalPermissionInfo(cpi);        
      }
    }
    BundleImpl bundle;
    // run through all bundles
    for(int i=1; i<bundles.length ; i++){
      bundle = (BundleImpl)bundles[i];
      bpd = FwImplAccess.getProtectionDomain(bundle);
      if(null != bpd && bpd != BasicSecurityImpl.allPD){
        pp = (PPermissions)bpd.getPermissions();
        if(delete){
          pp.deleteConditionalPermissionInfo(cpi);
        }
        if(check){
          pp.checkConditionalPermissionInfo(cpi);        
        }
      }      
    }    
  }

  /**
   * Loaded lazily by getAccessControlContext0 and reused for every later call.
   */
  static Class bundleSignerConditionClass = null;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      // The missing class becomes an Error, so callers see it without a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
