/*
 * Holds one user's login record: credentials, permission flags, group and agent assignments,
 * license and support status, and two-step login data. Group and agent ids are kept as bracketed
 * strings of quoted ids. The add and remove methods parse the current string through getGroupIds
 * or getAgentIds and rebuild it with the private append helpers. The in-clause methods turn the
 * same lists into quoted SQL lists. Diffing and merging go through ObjectChangesList, keyed by
 * userId and the class name. recordTimestamp and the change list together decide needsSync.
 */
package components.common.backend.login;

import com.fasterxml.jackson.annotation.JsonIgnore;

import components.base.locking.ReadWriteLockObject;
import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.mapper.StoreMapper;
import components.common.objectchanges.ObjectChange;
import components.common.objectchanges.ObjectChangesList;
import components.common.objectchanges.ObjectPropertyChange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@StoreMapper.Entity
public class UserLogin extends ReadWriteLockObject {

  /**
   * userId keys the change lookups in needsSync and syncPropertyChanges and is the id passed to
   * buildChangesList.
   */
  public String  userId;
  public String  contactId;

  @ObjectPropertyChange
  public String  userLogin;

  @ObjectPropertyChange
  public String  userPassword;

  @ObjectPropertyChange
  public boolean manageAgents           = true;

  @ObjectPropertyChange
  public boolean manageUsers            = true;

  @ObjectPropertyChange
  public boolean manageDevices          = true;

  @ObjectPropertyChange
  public boolean manageConfig           = true;

  @ObjectPropertyChange
  public boolean manageNotifications    = true;

  @ObjectPropertyChange
  public boolean manageSupplies         = true;

  @ObjectPropertyChange
  public boolean monitorDevices         = true;

  @ObjectPropertyChange
  public boolean viewStatistics         = true;

  @ObjectPropertyChange
  public boolean useServiceModule       = true;

  @ObjectPropertyChange
  public boolean autoManager            = false;

  @ObjectPropertyChange
  public boolean autoMonitor            = false;
  
  @ObjectPropertyChange
  public boolean   hideElements         = false;
  
  @ObjectPropertyChange
  public boolean   useSoapService   = true;

  @ObjectPropertyChange
  public boolean   writeAccess		= true;

  /**
   * Format is a bracketed, comma-separated list of double-quoted ids, e.g. ["g1","g2"]; "[]" means
   * none.
   */
  @ObjectPropertyChange
  public String  assignedGroups         = "[]";

  /**
   * Same format as assignedGroups, but not marked ObjectPropertyChange.
   */
  public String  assignedAgents         = "[]";

  /**
   * When set, getAgentInClause returns "" whatever agents are assigned.
   */
  public boolean serverMode             = false;

  public boolean isFlat                 = false;
  public boolean isLicenseInvalid       = false;
  public boolean externalInterfaceEnabled = false;

  public boolean isSupportInvalid       = false;

  public boolean isSupportOut           = false;

  public boolean isLicenseOut           = false;

  public boolean canChangeNetwork       = false;

  public String  supportUntil           = "";
  public String  licenseUntil           = "";

  public int loginType = LoginTypes.password.ordinal();   // authentication method (standard, two step via email, two step via sms)

  public String passwordTarget; // target for 2 step authentication (phone number or email address)

  @XmlTransient
  public String twoPassPwd;   // auto generated password (not persisted, created when required)

  @XmlTransient
  public int twoPassPwdTryCount = 0; // how often the password was tried

  @XmlJavaTypeAdapter(TimestampAdapter.class)
  public Timestamp recordTimestamp;

  /**
   * twoPassPwd starts as "" rather than null on every new instance, including the one clone fills.
   */
  public UserLogin() {
    twoPassPwd = "";
  }

  public void updateContactId(String contactId) {
    this.contactId = contactId;
  }

  public void updateUserId(String userId) {
    this.userId = userId;
  }

  /**
   * A null userId yields ": null".
   */
  public String getLogId() {
    return ": " + userId;
  }

  public void updateTimestamp() {
    recordTimestamp = new Timestamp(new Date().getTime());
  }

  /**
   * Only moves the timestamp forward; an equal or older value leaves it unchanged. recordTimestamp
   * must be non-null because before is called on it.
   */
  public void updateMaxTimestamp(Timestamp newTimestamp) {
    if (recordTimestamp.before(newTimestamp)) {
      recordTimestamp = newTimestamp;
    }
  }

  /**
   * Checks run in order: a forced save; either timestamp missing; local record strictly newer than
   * the agent's. Otherwise changesList is asked whether a change exists for this userId under
   * "UserLogin". Equal timestamps therefore fall through to that lookup.
   */
  public boolean needsSync(boolean forceSave, ObjectChangesList changesList, Timestamp agentTimestamp) throws InterruptedException {
    if (forceSave)
      return true;
    if (agentTimestamp == null || recordTimestamp == null)
      return true;
    if (recordTimestamp.compareTo(agentTimestamp) > 0)
      return true;
    return changesList.hasChange(userId, this.getClass().getSimpleName());
  }

  /**
   * If newGroup is already listed, the string is left untouched. Otherwise it is rebuilt:
   * ["a","b"] plus c is cleared, then appended to as ,"a","b","c", the leading comma is dropped,
   * and it is wrapped as ["a","b","c"].
   */
  public void addGroup(String newGroup) {
    boolean found = false;
    List<String> currentGroups = this.getGroupIds();
    for (String groupId : currentGroups) {
      if (!StringUtils.isNullOrEmpty0(groupId)) {
        if (newGroup.equals(groupId)) {
          found = true;
          break;
        }
      }
    }
    if (!found) {
      // Clearing is required because addGroupId appends to the current value; without it every id
      // would appear twice.
      assignedGroups = "";
      for (String groupId : currentGroups) {
        if (StringUtils.isNullOrEmpty(groupId))
          continue;
        addGroupId(groupId);
      }
      addGroupId(newGroup);
      // Each append adds a leading comma, so only the first one is stripped here.
      if (assignedGroups.startsWith(","))
        assignedGroups = assignedGroups.substring(1);
      assignedGroups = "[" + assignedGroups + "]";
    }
  }

  /**
   * Each id goes in single quotes with embedded single quotes doubled, e.g. a and o'b give
   * ('a','o''b'). With no ids the result is "" rather than ().
   */
  public String getGroupInClause() {
    String result = "";
    List<String> allGroups = getGroupIds();

    for (String groupId : allGroups) {
      if (StringUtils.isNullOrEmpty(groupId))
        continue;
      result += ",'" + groupId.replace("'", "''") + "'";
    }
    if (result.startsWith(","))
      result = result.substring(1);
    result = "(" + result + ")";
    if (result.equals("()"))
      result = "";
    return result;
  }

  /**
   * Rebuilds from the parsed ids, leaving out every entry equal to group. When nothing remains,
   * the empty string becomes "[]".
   */
  public void removeGroup(String group) {
    List<String> currentGroups = this.getGroupIds();
    assignedGroups = "";
    for (String groupId : currentGroups)
      if (!StringUtils.isNullOrEmpty(groupId)) {
        if (!group.equals(groupId)) {
          addGroupId(groupId);
        }
      }
    if (assignedGroups.startsWith(","))
      assignedGroups = assignedGroups.substring(1);
    assignedGroups = "[" + assignedGroups + "]";
  }

  private void addGroupId(String groupId) {
    assignedGroups = assignedGroups + ",\"" + groupId + "\"";
  }

  @JsonIgnore
  public List<String> getGroupIds() {
    List<String> groupIds = new ArrayList<>();
    // All brackets are stripped and the text is split on commas; then every double quote is
    // removed from each kept piece. The isNullOrEmpty0 check decides which pieces are kept.
    String[] ids = assignedGroups.replace("[", "").replace("]", "").split(",");
    for (String groupId : ids) {
      if (!StringUtils.isNullOrEmpty0(groupId)) {
        groupIds.add(groupId.replace("\"", ""));
      }
    }
    return groupIds;
  }

  @JsonIgnore
  public boolean hasGroups() {
    // True when anything besides brackets and surrounding whitespace remains, so "[]" and "[ ]"
    // give false.
    return !StringUtils.isNullOrEmpty(assignedGroups.replace("[", "").replace("]", "").trim());
  }

  @JsonIgnore
  public boolean hasGroup(String groupId) {
    // Matches the quoted id as a substring of the raw string, so a matches ["a"] but not ["ab"].
    return assignedGroups.contains("\"" + groupId + "\"");
  }

  /**
   * Same parse, duplicate check and rebuild as addGroup, applied to assignedAgents.
   */
  public void addAgent(String newAgent) {
    boolean found = false;
    List<String> currentAgents = this.getAgentIds();
    for (String agentId : currentAgents) {
      if (!StringUtils.isNullOrEmpty0(agentId)) {
        if (newAgent.equals(agentId)) {
          found = true;
          break;
        }
      }
    }
    if (!found) {
      assignedAgents = "";
      for (String agentId : currentAgents) {
        if (StringUtils.isNullOrEmpty(agentId))
          continue;
        addAgentId(agentId);
      }
      addAgentId(newAgent);
      if (assignedAgents.startsWith(","))
        assignedAgents = assignedAgents.substring(1);
      assignedAgents = "[" + assignedAgents + "]";
    }
  }

  /**
   * In serverMode this returns "", the same value callers get when no agents are assigned.
   */
  public String getAgentInClause() {
    if (serverMode)
      return "";
    String result = "";
    List<String> allAgents = getAgentIds();

    for (String agentId : allAgents) {
      if (StringUtils.isNullOrEmpty(agentId))
        continue;
      result += ",'" + agentId.replace("'", "''") + "'";
    }
    if (result.startsWith(","))
      result = result.substring(1);
    result = "(" + result + ")";
    if (result.equals("()"))
      result = "";
    return result;
  }

  /**
   * Same rebuild as removeGroup; removing the last agent leaves "[]".
   */
  public void removeAgent(String agent) {
    List<String> currentAgents = this.getAgentIds();
    assignedAgents = "";
    for (String agentId : currentAgents) {
      if (!StringUtils.isNullOrEmpty(agentId)) {
        if (!agent.equals(agentId)) {
          addAgentId(agentId);
        }
      }
    }
    if (assignedAgents.startsWith(","))
      assignedAgents = assignedAgents.substring(1);
    assignedAgents = "[" + assignedAgents + "]";
  }

  private void addAgentId(String agentId) {
    assignedAgents = assignedAgents + ",\"" + agentId + "\"";
  }

  @JsonIgnore
  public List<String> getAgentIds() {
    List<String> agentIds = new ArrayList<>();
    String[] ids = assignedAgents.replace("[", "").replace("]", "").split(",");
    for (String agentId : ids) {
      if (!StringUtils.isNullOrEmpty0(agentId)) {
        agentIds.add(agentId.replace("\"", ""));
      }
    }
    return agentIds;
  }

  @JsonIgnore
  public boolean hasAgents() {
    return !StringUtils.isNullOrEmpty(assignedAgents.replace("[", "").replace("]", "").trim());
  }

  @JsonIgnore
  public boolean hasAgent(String agentId) {
    return assignedAgents.contains("\"" + agentId + "\"");
  }

  /**
   * initialLogin is passed as the before state and this as the after state, under this userId.
   */
  public ObjectChangesList buildChangesList(UserLogin initialLogin, String changeUserId)
      throws NoSuchFieldException, SecurityException, IllegalAccessException {
    return ObjectChangesList.buildChangesList(this.userId, initialLogin, this, changeUserId);
  }

  /**
   * Only group assignments are compared. A group here but not in oldData becomes an "add" entry;
   * one in oldData but not here becomes a "delete" entry. additional is passed as the first
   * ObjectChange argument.
   */
  public ObjectChangesList buildAddDeleteList(UserLogin oldData, String additional) throws NoSuchFieldException, SecurityException, IllegalAccessException {
    ObjectChangesList resultList = new ObjectChangesList();

    // Handle all added new groups
    for (String newGroup : getGroupIds()) {
      if (!oldData.hasGroup(newGroup)) {
        resultList.add(new ObjectChange(additional, newGroup, "assignedGroups", "add", null, null));
      }
    }

    // Handle all removed old groups
    for (String oldGroup : oldData.getGroupIds()) {
      if (!hasGroup(oldGroup)) {
        resultList.add(new ObjectChange(additional, oldGroup, "assignedGroups", "delete", null, null));
      }
    }

    return resultList;
  }

  public boolean syncPropertyChanges(UserLogin remoteData, ObjectChangesList toOld, ObjectChangesList toNew)
      throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, InterruptedException {
    // Each list is narrowed to its maximal changes for its own side's userId under "UserLogin"
    // before the merge.
    return ObjectChangesList.syncPropertyChanges(remoteData, toOld.getMaxChanges(remoteData.userId, "UserLogin"), this, toNew.getMaxChanges(this.userId, "UserLogin"));
  }

  @Override
  public UserLogin clone() {
    UserLogin result = new UserLogin();
    try {
      // If copying throws, the exception is ignored and the instance is returned as filled so far.
      BeanUtils.copyObject(this, result);
    } catch (IllegalAccessException | NoSuchFieldException e) {
    }
    return result;
  }

  // Return true if this login has at least one of the following GUI rights:
  // manageAgents, manageUsers, manageDevices, manageNotifications, manageSupplies, monitorDevices, viewStatistics, useServiceModule 
  public boolean hasGUIRights() {
    boolean hasRight = false;
    hasRight |= manageAgents;
    hasRight |= manageUsers;
    hasRight |= manageDevices;
    hasRight |= manageNotifications;
    hasRight |= manageSupplies;
    hasRight |= monitorDevices;
    hasRight |= viewStatistics;
    hasRight |= useServiceModule;
    return hasRight;
  }
}
