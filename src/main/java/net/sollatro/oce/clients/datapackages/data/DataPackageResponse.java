/*
 * Describes an existing data package as the client reads it back, with releases given as display
 * strings rather than ids, on top of the fields inherited from ConfigResponse. Jackson binds it
 * and drops unknown properties. Some accessors derive values instead of returning stored ones.
 * getStandard and getStandardVersion split standardRelease at its last space. The isAdam, isSdtm
 * and isSend checks classify the package by which controlled-terminology release string is
 * non-blank, and ADaM takes precedence over SDTM.
 */
package net.sollatro.oce.clients.datapackages.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.Collections;

import net.sollatro.oce.clients.core.data.ConfigResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataPackageResponse extends ConfigResponse {
  /**
   * Only the last occurrence of this space is used, so a standard name that contains spaces stays
   * whole.
   */
  private static final String STANDARD_RELEASE_DELIMITER = " ";
  private String project;
  private String study;
  private String standardRelease;
  private String meddraRelease;
  private String sdtmCtName;
  private String sdtmCtRelease;
  private String adamCtName;
  private String adamCtRelease;
  private String bimoCtName;
  private String bimoCtRelease;
  private String sendCtName;
  private String sendCtRelease;
  private String snomedRelease;
  private String uniiRelease;
  private String ndfRtRelease;
  private String whodrugRelease;
  private String loincRelease;
  /**
   * This is a wrapper type and stays null when the field is absent, so unboxing it directly can
   * throw.
   */
  private Boolean hasRemote;
  private Long engineId;
  private Long latestGeneratedDefine;
  private Collection<Integer> users;
  private String defineStandard;
  
  public String getProject() {
    return project;
  }
  
  public void setProject(String project) {
    this.project = project;
  }
  
  public String getStudy() {
    return study;
  }
  
  public void setStudy(String study) {
    this.study = study;
  }
  
  public String getStandardRelease() {
    return standardRelease;
  }
  
  public void setStandardRelease(String standardRelease) {
    this.standardRelease = standardRelease;
  }
  
  public String getMeddraRelease() {
    return meddraRelease;
  }
  
  public void setMeddraRelease(String meddraRelease) {
    this.meddraRelease = meddraRelease;
  }
  
  public String getSdtmCtName() {
    return sdtmCtName;
  }
  
  public void setSdtmCtName(String sdtmCtName) {
    this.sdtmCtName = sdtmCtName;
  }
  
  public String getSdtmCtRelease() {
    return sdtmCtRelease;
  }
  
  public void setSdtmCtRelease(String sdtmCtRelease) {
    this.sdtmCtRelease = sdtmCtRelease;
  }
  
  public String getAdamCtName() {
    return adamCtName;
  }
  
  public void setAdamCtName(String adamCtName) {
    this.adamCtName = adamCtName;
  }
  
  public String getAdamCtRelease() {
    return adamCtRelease;
  }
  
  public void setAdamCtRelease(String adamCtRelease) {
    this.adamCtRelease = adamCtRelease;
  }
  
  public String getBimoCtName() {
    return bimoCtName;
  }
  
  public void setBimoCtName(String bimoCtName) {
    this.bimoCtName = bimoCtName;
  }
  
  public String getBimoCtRelease() {
    return bimoCtRelease;
  }
  
  public void setBimoCtRelease(String bimoCtRelease) {
    this.bimoCtRelease = bimoCtRelease;
  }
  
  public String getSendCtName() {
    return sendCtName;
  }

  public void setSendCtName(String sendCtName) {
    this.sendCtName = sendCtName;
  }

  public String getSendCtRelease() {
    return sendCtRelease;
  }

  public void setSendCtRelease(String sendCtRelease) {
    this.sendCtRelease = sendCtRelease;
  }

  public String getSnomedRelease() {
    return snomedRelease;
  }
  
  public void setSnomedRelease(String snomedRelease) {
    this.snomedRelease = snomedRelease;
  }
  
  public Boolean getHasRemote() {
    return hasRemote;
  }
  
  public void setHasRemote(Boolean hasRemote) {
    this.hasRemote = hasRemote;
  }
  
  public String getUniiRelease() {
    return uniiRelease;
  }
  
  public void setUniiRelease(String uniiRelease) {
    this.uniiRelease = uniiRelease;
  }
  
  public String getNdfRtRelease() {
    return ndfRtRelease;
  }
  
  public void setNdfRtRelease(String ndfRtRelease) {
    this.ndfRtRelease = ndfRtRelease;
  }
  
  public String getWhodrugRelease() {
    return whodrugRelease;
  }
  
  public void setWhodrugRelease(String whodrugRelease) {
    this.whodrugRelease = whodrugRelease;
  }

  public String getLoincRelease() {
    return loincRelease;
  }

  public DataPackageResponse setLoincRelease(String loincRelease) {
    this.loincRelease = loincRelease;
    return this;
  }

  public Long getEngineId() {
  	return engineId;
  }
  
  public DataPackageResponse setEngineId(Long engineId) {
  	this.engineId = engineId;
  	return this;
  }
  
  public Long getLatestGeneratedDefine() {
  	return latestGeneratedDefine;
  }
  
  public void setLatestGeneratedDefine(Long latestGeneratedDefine) {
  	this.latestGeneratedDefine = latestGeneratedDefine;
  }
  
  /**
   * Returns the text before the last space, e.g. "SDTM IG 3.2" gives "SDTM IG". A null
   * standardRelease throws NullPointerException. A value with no space gives lastIndexOf -1, and
   * substring(0, -1) then throws StringIndexOutOfBoundsException.
   */
  public String getStandard() {
    return standardRelease.substring(0, standardRelease.lastIndexOf(STANDARD_RELEASE_DELIMITER));
  }

  /**
   * Returns the text after the last space, e.g. "SDTM IG 3.2" gives "3.2". With no space the index
   * is -1 + 1 = 0, so the whole string comes back; a trailing space gives an empty string.
   */
  public String getStandardVersion() {
    return standardRelease.substring(standardRelease.lastIndexOf(STANDARD_RELEASE_DELIMITER) + 1);
  }

  /**
   * A null list becomes an unmodifiable empty list, so callers never need a null check.
   */
  public Collection<Integer> getUsers() {
    return ObjectUtils.defaultIfNull(users, Collections.emptyList());
  }

  public String getDefineStandard() {
    return defineStandard;
  }

  /**
   * This is kept as a raw string such as "2.0"; DataPackageInput.DefineStandard.from converts it
   * and throws on any other text.
   */
  public void setDefineStandard(String defineStandard) {
    this.defineStandard = defineStandard;
  }

  /**
   * isNotBlank treats null, "" and whitespace-only strings as absent.
   */
  public boolean isAdam() {
    return StringUtils.isNotBlank(adamCtRelease);
  }

  /**
   * This is true only when there is no ADaM release, so a package with both ADaM and SDTM releases
   * counts as ADaM alone.
   */
  public boolean isSdtm() {
    return !isAdam() && StringUtils.isNotBlank(sdtmCtRelease);
  }

  /**
   * This check does not depend on the other two, so a package can be SEND and also ADaM or SDTM.
   */
  public boolean isSend() {
    return StringUtils.isNotBlank(sendCtRelease);
  }

}
