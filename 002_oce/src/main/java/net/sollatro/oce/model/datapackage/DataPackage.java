/*
 * Holds one data package's settings as final fields: the validation standard and its version, the
 * controlled-terminology names and versions, the dictionary releases, project, study, group and
 * package names, data sources and file-transfer options. Most settings are wrapped in Input.
 * Instances come from the nested Builder. It starts from builder() or from(existing), takes
 * setters, can merge a DataPackageResponse through and(), and then build() fills each Input still
 * unset with a default. Static helpers turn placeholder release strings into null and recognise
 * the two "latest" markers that the isUsingLatest methods test.
 */
package net.sollatro.oce.model.datapackage;

import java.nio.file.Path;

import net.sollatro.oce.clients.core.data.IdResponse;
import net.sollatro.oce.clients.datapackages.data.DataPackageResponse;
import net.sollatro.oce.clients.validator.data.DefineSourceType;
import net.sollatro.oce.model.BaseModel;
import net.sollatro.oce.model.FormatType;
import net.sollatro.oce.model.RuleFilter;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.Terminologies;
import net.sollatro.oce.model.datasource.DataSource;
import net.sollatro.oce.model.input.DataSourceInfo;
import net.sollatro.oce.model.input.Input;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPackage extends BaseModel<DataPackage>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataPackage.class);

    /**
     * The two markers isLatest accepts. The match is exact and case-sensitive, so "Latest" or
     * "LATEST" does not count.
     */
    private static final String LATEST = "latest";
    private static final String USING_LATEST = "Using Latest";

    /**
     * Each of these is an Input wrapper, not a bare value. The builder's and() can replace it with
     * a calculated or default variant, and build() gives it a default when it was never set.
     */
    private final Input<StandardType> standard;
    private final Input<String> standardVersion;
    private final Input<String> meddraVersion;

    private final Input<String> sdtmCtName;
    private final Input<String> sdtmCtVersion;
    private final Input<String> qrsCtVersion;

    private final Input<String> adamCtName;
    private final Input<String> adamCtVersion;

    private final Input<String> bimoCtName;
    private final Input<String> bimoCtVersion;

    private final Input<String> sendCtName;
    private final Input<String> sendCtVersion;

    private final Input<String> ndfrt;
    private final Input<String> unii;
    private final Input<String> whodrug;
    private final Input<String> loinc;
    private final Input<String> snomed;

    private final Input<String> projectName;
    private final Input<String> studyName;
    private final Input<String> groupName;

    private final Input<String> dataPackageName;
    /**
     * These three data-source fields and the define source below are not wrapped in Input. build()
     * passes them through as they are, so each stays null unless its setter was called.
     */
    private final DataSourceInfo reportSource;
    private final DataSourceInfo output;
    private final DataSource source;

    private final Input<RuleFilter> standardFilter;
    private final Input<FormatType> sourceFormatType;
    private final DataSource define;
    private final Input<Boolean> createAlways;
    private final Input<IdResponse> engineVersion;
    private final Input<String> comment;
    private final Input<DefineSourceType> defineSourceType;
    /**
     * Plain values with no default. Both are null on any package whose builder never received
     * them.
     */
    private final Path ascpPath;
    private final Integer transferTargetRate;

    /**
     * Stores every argument as given, with no null checks and no defaulting. The defaults come
     * only from Builder.buildDataPackage, so a direct call can leave fields null that the getters
     * and toString later dereference.
     */
    public DataPackage(Input<StandardType> standard,
                       Input<String> standardVersion,
                       Input<String> meddraVersion,
                       Input<String> sdtmCtName,
                       Input<String> sdtmCtVersion,
                       Input<String> qrsCtVersion,
                       Input<String> adamCtName,
                       Input<String> adamCtVersion,
                       Input<String> bimoCtName,
                       Input<String> bimoCtVersion,
                       Input<String> sendCtName,
                       Input<String> sendCtVersion,
                       Input<String> ndfrt,
                       Input<String> unii,
                       Input<String> whodrug,
                       Input<String> loinc,
                       Input<String> snomed,
                       Input<String> projectName,
                       Input<String> studyName,
                       Input<String> groupName,
                       Input<String> dataPackageName,
                       DataSourceInfo reportSource,
                       DataSourceInfo output,
                       DataSource source,
                       Input<RuleFilter> standardFilter,
                       Input<FormatType> sourceFormatType,
                       DataSource define,
                       Input<Boolean> createAlways,
                       Input<IdResponse> engineVersion,
                       Input<String> comment,
                       Input<DefineSourceType> defineSourceType, Path ascpPath, Integer transferTargetRate)
    {
        this.standard = standard;
        this.standardVersion = standardVersion;
        this.meddraVersion = meddraVersion;
        this.sdtmCtVersion = sdtmCtVersion;
        this.sdtmCtName = sdtmCtName;
        this.qrsCtVersion = qrsCtVersion;
        this.adamCtVersion = adamCtVersion;
        this.adamCtName = adamCtName;
        this.bimoCtVersion = bimoCtVersion;
        this.bimoCtName = bimoCtName;
        this.sendCtVersion = sendCtVersion;
        this.sendCtName = sendCtName;
        this.ndfrt = ndfrt;
        this.unii = unii;
        this.whodrug = whodrug;
        this.loinc = loinc;
        this.snomed = snomed;
        this.projectName = projectName;
        this.studyName = studyName;
        this.groupName = groupName;
        this.dataPackageName = dataPackageName;
        this.reportSource = reportSource;
        this.output = output;
        this.source = source;
        this.standardFilter = standardFilter;
        this.sourceFormatType = sourceFormatType;
        this.define = define;
        this.createAlways = createAlways;
        this.engineVersion = engineVersion;
        this.comment = comment;
        this.defineSourceType = defineSourceType;
        this.ascpPath = ascpPath;
        this.transferTargetRate = transferTargetRate;
    }

    public Input<StandardType> getStandard() { return standard; }

    public Input<String> getStandardVersion()
    {
        return standardVersion;
    }

    public Input<String> getMeddraVersion()
    {
        return meddraVersion;
    }

    public Input<String> getSdtmCtName() { return sdtmCtName; }

    public Input<String> getSdtmCtVersion()
    {
        return sdtmCtVersion;
    }

    public Input<String> getQrsCtVersion()
    {
        return qrsCtVersion;
    }

    public Input<String> getSendCtName() { return sendCtName; }

    public Input<String> getSendCtVersion()
    {
        return sendCtVersion;
    }

    public Input<String> getAdamCtName() { return adamCtName; }

    public Input<String> getAdamCtVersion()
    {
        return adamCtVersion;
    }

    public Input<String> getBimoCtName() { return bimoCtName; }

    public Input<String> getBimoCtVersion()
    {
        return bimoCtVersion;
    }

    public Input<String> getWhodrug()
    {
        return whodrug;
    }

    public Input<String> getLoinc()
    {
        return loinc;
    }

    public Input<String> getProjectName()
    {
        return projectName;
    }

    public Input<String> getStudyName()
    {
        return studyName;
    }

    public Input<String> getDataPackageName()
    {
        return dataPackageName;
    }

    public Input<String> getGroupName() { return groupName; }

    public DataSource getSource()
    {
        return source;
    }

    public DataSourceInfo getReportSource() { return reportSource; }

    public DataSourceInfo getOutput() { return output; }

    public Input<String> getNdfrt()
    {
        return ndfrt;
    }

    public Input<String> getUnii()
    {
        return unii;
    }

    public Input<String> getSnomed()
    {
        return snomed;
    }

    public Input<RuleFilter> getStandardFilter()
    {
        return standardFilter;
    }

    public Input<FormatType> getSourceFormatType()
    {
        return sourceFormatType;
    }

    public DataSource getDefine()
    {
        return define;
    }

    public Input<Boolean> isCreateAlways()
    {
        return createAlways;
    }

    /**
     * Unwraps the engine Input and returns the uuid of the IdResponse inside. A package from
     * build() has at least the blank IdResponse default here, while one made through the public
     * constructor with a null engineVersion throws NullPointerException.
     */
    @Override
    public String getEngineVersion()
    {
        return engineVersion.get().getUuid();
    }

    /**
     * Returns the same IdResponse that getEngineVersion reads its uuid from. getEngineInput
     * returns the wrapper itself, as from() needs.
     */
    public IdResponse getEngineVersionId()
    {
        return engineVersion.get();
    }

    public Input<IdResponse> getEngineInput()
    {
        return engineVersion;
    }

    public Input<String> getComment() { return comment; }

    public Input<DefineSourceType> getDefineSourceType() { return defineSourceType; }

    public Path getAscpPath() {
        return ascpPath;
    }

    public Integer getTransferTargetRate() {
        return transferTargetRate;
    }

    /**
     * Each check unwraps its release Input and delegates to isLatest. For example, a loinc value
     * of "Using Latest" gives true, while "latest " with a trailing space or null gives false.
     */
    public boolean isUsingLatestLoincRelease() {return  isLatest(loinc.get());}
    public boolean isUsingLatestSnomedRelease() {return  isLatest(snomed.get());}
    public boolean isUsingLatestNdfRtRelease() {return  isLatest(ndfrt.get());}
    public boolean isUsingLatestUniiRelease() {return  isLatest(unii.get());}

    @Override
    public String toString()
    {
        // Every field is appended as an object, except comment and defineSourceType, which go
        // through describe(). Those two must therefore be non-null when toString runs.
        return new ToStringBuilder(this)
            .append("standard", standard)
            .append("standardVersion", standardVersion)
            .append("meddraVersion", meddraVersion)
            .append("sdtmCtName", sdtmCtName)
            .append("sdtmCtVersion", sdtmCtVersion)
            .append("qrsCtVersion", qrsCtVersion)
            .append("adamCtName", adamCtName)
            .append("adamCtVersion", adamCtVersion)
            .append("sendCtName", sendCtName)
            .append("sendCtVersion", sendCtVersion)
            .append("ndfrt", ndfrt)
            .append("unii", unii)
            .append("whodrug", whodrug)
            .append("loinc", loinc)
            .append("snomed", snomed)
            .append("projectName", projectName)
            .append("studyName", studyName)
            .append("groupName", groupName)
            .append("dataPackageName", dataPackageName)
            .append("reportSource", reportSource)
            .append("source", source)
            .append("standardFilter", standardFilter)
            .append("sourceFormatType", sourceFormatType)
            .append("define", define)
            .append("createAlways", createAlways)
            .append("engineVersion", engineVersion)
            .append("comment", comment.describe())
            .append("defineSourceType", defineSourceType.describe())
            .append("ascpPath", ascpPath)
            .append("transferTargetRate", transferTargetRate)
            .build();
    }

    /**
     * Builder fields start null, and each Input setter routes the new value through Input.safe
     * together with the current field. Call build() last. It substitutes defaults for Inputs that
     * are still unset and creates the DataPackage.
     */
    public static class Builder extends BaseModel.Builder<Builder, DataPackage>
    {
        private Input<StandardType> standard;
        private Input<String> standardVersion;
        private Input<String> meddraVersion;

        private Input<String> sdtmCtName;
        private Input<String> sdtmCtVersion;

        private Input<String> sendCtName;
        private Input<String> sendCtVersion;

        private Input<String> qrsCtVersion;

        private Input<String> adamCtName;
        private Input<String> adamCtVersion;

        private Input<String> bimoCtName;
        private Input<String> bimoCtVersion;

        private Input<String> ndfrt;
        private Input<String> unii;
        private Input<String> snomed;
        private Input<String> whodrug;
        private Input<String> loinc;

        private Input<String> projectName;
        private Input<String> studyName;
        private Input<String> groupName;

        private Input<String> dataPackageName;
        private Input<RuleFilter> standardFilter;
        private DataSourceInfo reportSource;
        private DataSource source;
        private DataSourceInfo output;
        private Input<FormatType> sourceFormatType;
        private DataSource define;
        private Input<Boolean> createAlways;
        private Input<IdResponse> engineVersion;
        private Input<String> comment;
        private Input<DefineSourceType> defineSourceType;
        private Path ascpPath;
        private Integer transferTargetRate;

        /**
         * Private, so callers obtain builders only through builder() or from().
         */
        private Builder()
        {
            // Hidden
        }

        /**
         * Returns the concrete builder type so that methods inherited from BaseModel.Builder can
         * keep chaining with this class's setters.
         */
        @Override
        protected Builder getThis()
        {
            return this;
        }

        public static Builder builder()
        {
            return new Builder();
        }

        /**
         * Copies every field of an existing package into a fresh builder, so callers can change a
         * few settings and rebuild. The last five values are read from private fields directly,
         * which the nested class may do. The Input and DataSource references are handed over as
         * they are, and those passed straight to assigning setters end up shared with the original
         * package.
         */
        public static Builder from( DataPackage otherPackage )
        {
            return builder()
                .setSendCtName(otherPackage.getSendCtName())
                .setSendCtVersion(otherPackage.getSendCtVersion())
                .setAdamCtName(otherPackage.getAdamCtName())
                .setAdamCtVersion(otherPackage.getAdamCtVersion())
                .setBimoCtName(otherPackage.getBimoCtName())
                .setBimoCtVersion(otherPackage.getBimoCtVersion())
                .setDefine(otherPackage.getDefine())
                .setGroupName(otherPackage.getGroupName())
                .setDataPackageName(otherPackage.getDataPackageName())
                .setMeddraVersion(otherPackage.getMeddraVersion())
                .setNdfrt(otherPackage.getNdfrt())
                .setProjectName(otherPackage.getProjectName())
                .setQrsCtVersion(otherPackage.getQrsCtVersion())
                .setReportSource(otherPackage.getReportSource())
                .setSdtmCtName(otherPackage.getSdtmCtName())
                .setSdtmCtVersion(otherPackage.getSdtmCtVersion())
                .setSnomed(otherPackage.getSnomed())
                .setSource(otherPackage.getSource())
                .setOutput(otherPackage.getOutput())
                .setSourceFormatType(otherPackage.getSourceFormatType())
                .setStandard(otherPackage.getStandard())
                .setStandardFilter(otherPackage.getStandardFilter())
                .setStandardVersion(otherPackage.getStandardVersion())
                .setStudyName(otherPackage.getStudyName())
                .setUnii(otherPackage.getUnii())
                .setWhodrug(otherPackage.getWhodrug())
                .setLoinc(otherPackage.getLoinc())

                .setCreateAlways(otherPackage.isCreateAlways())
                .setEngineVersion(otherPackage.engineVersion)
                .setComment(otherPackage.comment)
                .setDefineSourceType(otherPackage.defineSourceType)
                .setAscpPath(otherPackage.ascpPath)
                .setTransferTargetRate(otherPackage.transferTargetRate);
        }

        /**
         * Merges a server response into the builder and marks the merged values as calculated. A
         * null response leaves the builder unchanged. The withCalculated calls dereference the
         * builder's current fields, so those fields must already hold inputs, as in a builder
         * filled by from(), or a NullPointerException follows.
         */
        public Builder and(DataPackageResponse response)
        {
            if (response == null)
            {
                return this;
            }
            // Parses the response's standard-release string into a Standard. Its type and version
            // later feed the standard and standardVersion settings in the setter chain below.
            StandardType.Standard standard = StandardType.fromString(response.getStandardRelease());
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("standard [{}] from response [{}]", standard,response.getStandardRelease());
            }

            // A response without an engine id still yields a blank IdResponse, so the engine
            // setting at the end of the chain always has an object to wrap.
            IdResponse responseEngineId;
            if(response.getEngineId() == null) {
                responseEngineId = new IdResponse();
            } else {
                responseEngineId = IdResponse.idResponse(response.getEngineId());
            }
            DataPackage.LOGGER.debug("engine id [{}]", responseEngineId);
            // Each terminology writes its own version from the response into this builder before
            // the chain below runs. Any field that the chain also sets therefore ends up with the
            // chain's value, because the chain runs later.
            for (Terminologies terminology : Terminologies.values())
            {
                terminology.setVersion(response, this);
            }
            // Meddra, snomed, whodrug and loinc pass through defaultToNull, so the placeholders
            // "Not Configured", "Not Applicable" and "" become null. Unii, ndfrt and the names are
            // taken as received. The engine Input is marked as a default when the resolved
            // IdResponse has a null id, and as calculated otherwise.
            return setProjectName(projectName.withCalculated(response.getProject()))
                    .setStudyName(studyName.withCalculated(response.getStudy()))
                    .setDataPackageName(dataPackageName.withCalculated(response.getName()))
                    .setSendCtName(sendCtName.withCalculated(response.getSendCtName()))
                    .setAdamCtName(adamCtName.withCalculated(response.getAdamCtName()))
                    .setSdtmCtName(sdtmCtName.withCalculated(response.getSdtmCtName()))
                    .setMeddraVersion(meddraVersion.withCalculated(defaultToNull(response.getMeddraRelease())))
                    .setSnomed(snomed.withCalculated(defaultToNull(response.getSnomedRelease())))
                    .setStandard(this.standard.withCalculated(standard.getType()))
                    .setStandardVersion(standardVersion.withCalculated(standard.getVersion()))
                    .setUnii(unii.withCalculated(response.getUniiRelease()))
                    .setNdfrt(ndfrt.withCalculated(response.getNdfRtRelease()))
                    .setWhodrug(whodrug.withCalculated(defaultToNull(response.getWhodrugRelease())))
                    .setLoinc(loinc.withCalculated(defaultToNull(response.getLoincRelease())))
                    .setEngineVersion(responseEngineId.getId() == null
                                                ? engineVersion.withDefault(responseEngineId)
                                                : engineVersion.withCalculated(responseEngineId));
        }

        /**
         * Like the other Input setters, this one passes the incoming Input and the current field
         * to Input.safe and stores the result rather than assigning the argument directly.
         */
        public Builder setStandard(Input<StandardType> standard)
        {
            this.standard = Input.safe(standard, this.standard);
            return this;
        }

        public Builder setStandardVersion(Input<String> standardVersion)
        {
            this.standardVersion = Input.safe(standardVersion, this.standardVersion);
            return this;
        }

        public Builder setProjectName(Input<String> projectName)
        {
            this.projectName = Input.safe(projectName, this.projectName);
            return this;
        }

        public Builder setDataPackageName(Input<String> dataPackageName)
        {
            this.dataPackageName = Input.safe(dataPackageName, this.dataPackageName);
            return this;
        }

        public Builder setMeddraVersion(Input<String> meddraVersion)
        {
            this.meddraVersion = Input.safe(meddraVersion, this.meddraVersion);
            return this;
        }

        public Builder setSdtmCtName(Input<String> sdtmCtName)
        {
            this.sdtmCtName = Input.safe(sdtmCtName, this.sdtmCtName);
            return this;
        }


        public Builder setSdtmCtVersion(Input<String> sdtmCtVersion)
        {
            this.sdtmCtVersion = Input.safe(sdtmCtVersion, this.sdtmCtVersion);
            return this;
        }

        public Builder setNdfrt(Input<String> ndfrt)
        {
            this.ndfrt = Input.safe(ndfrt, this.ndfrt);
            return this;
        }

        public Builder setUnii(Input<String> unii)
        {
            this.unii = Input.safe(unii, this.unii);
            return this;
        }

        public Builder setSnomed(Input<String> snomed)
        {
            this.snomed = Input.safe(snomed, this.snomed);
            return this;
        }

        public Builder setWhodrug(Input<String> whodrug)
        {
            this.whodrug = Input.safe(whodrug, this.whodrug);
            return this;
        }

        public Builder setLoinc(Input<String> loinc)
        {
            this.loinc = Input.safe(loinc, this.loinc);
            return this;
        }

        public Builder setQrsCtVersion(Input<String> qrsCtVersion)
        {
            this.qrsCtVersion = Input.safe(qrsCtVersion, this.qrsCtVersion);
            return this;
        }

        public Builder setAdamCtName(Input<String> adamCtName)
        {
            this.adamCtName = Input.safe(adamCtName, this.adamCtName);
            return this;
        }

        public Builder setAdamCtVersion(Input<String> adamCtVersion)
        {
            this.adamCtVersion = Input.safe(adamCtVersion, this.adamCtVersion);
            return this;
        }

        public Builder setBimoCtName(Input<String> bimoCtName)
        {
            this.bimoCtName = Input.safe(bimoCtName, this.bimoCtName);
            return this;
        }

        public Builder setBimoCtVersion(Input<String> bimoCtVersion)
        {
            this.bimoCtVersion = Input.safe(bimoCtVersion, this.bimoCtVersion);
            return this;
        }

        public Builder setSendCtName(Input<String> sendCtName) {
            this.sendCtName = Input.safe(sendCtName, this.sendCtName);
            return this;
        }

        public Builder setSendCtVersion(Input<String> sendCtVersion) {
            this.sendCtVersion = Input.safe(sendCtVersion, this.sendCtVersion);
            return this;
        }

        /**
         * Assigns directly without Input.safe, so a null argument clears an earlier value. build()
         * passes this field through unchanged.
         */
        public Builder setReportSource(DataSourceInfo reportSource)
        {
            this.reportSource = reportSource;
            return this;
        }

        public Builder setOutput(DataSourceInfo output)
        {
            this.output = output;
            return this;
        }

        public Builder setStandardFilter(Input<RuleFilter> standardFilter)
        {
            this.standardFilter = Input.safe(standardFilter, this.standardFilter);
            return this;
        }

        public Builder setStudyName(Input<String> studyName)
        {
            this.studyName = Input.safe(studyName, this.studyName);
            return this;
        }

        public Builder setGroupName(Input<String> groupName)
        {
            this.groupName = Input.safe(groupName, this.groupName);
            return this;
        }

        public Builder setSource(DataSource source)
        {
            this.source = source;
            return this;
        }

        public Builder setSourceFormatType(Input<FormatType> sourceFormatType)
        {
            this.sourceFormatType = Input.safe(sourceFormatType, this.sourceFormatType);
            return this;
        }

        public Builder setDefine(DataSource define)
        {
            this.define = define;
            return this;
        }

        public Builder setCreateAlways(Input<Boolean> createAlways)
        {
            this.createAlways = Input.safe(createAlways, this.createAlways);
            return this;
        }

        /**
         * Unlike the Input setters above, this one and the comment and defineSourceType setters
         * assign directly. A null clears the field, and build() then substitutes the blank
         * IdResponse default.
         */
        public Builder setEngineVersion(Input<IdResponse> engineVersion)
        {
            this.engineVersion = engineVersion;
            return this;
        }

        public Builder setComment(Input<String> comment)
        {
            this.comment = comment;
            return this;
        }

        public Builder setDefineSourceType(Input<DefineSourceType> defineSourceType)
        {
            this.defineSourceType = defineSourceType;
            return this;
        }

        /**
         * Stored as given, with no default in build(). A null here reaches the package unchanged.
         */
        public Builder setAscpPath(Path ascpPath)
        {
            this.ascpPath = ascpPath;
            return this;
        }

        public Builder setTransferTargetRate(Integer transferTargetRate)
        {
            this.transferTargetRate = transferTargetRate;
            return this;
        }

        /**
         * Delegates to buildDataPackage, which is where the defaults are applied.
         */
        @Override
        public DataPackage build()
        {
            return buildDataPackage();
        }

        private DataPackage buildDataPackage()
        {
            // Each Input field is combined with its default through Input.safe: empty strings for
            // the text settings, StandardType.UNDEFINED, RuleFilter.ALL,
            // FormatType.UNKNOWN_FORMAT, createAlways true, a blank IdResponse and
            // DefineSourceType.NO_DEFINE. The DataSource, DataSourceInfo, path and rate values
            // receive no default. The argument order must match the constructor's parameter order.
            return new DataPackage(
                Input.safe(Input.asDefault(StandardType.UNDEFINED), standard),
                Input.safe(Input.emptyString(), standardVersion),
                Input.safe(Input.emptyString(), meddraVersion),
                Input.safe(Input.emptyString(), sdtmCtName),
                Input.safe(Input.emptyString(), sdtmCtVersion),
                Input.safe(Input.emptyString(), qrsCtVersion),
                Input.safe(Input.emptyString(), adamCtName),
                Input.safe(Input.emptyString(), adamCtVersion),
                Input.safe(Input.emptyString(), bimoCtName),
                Input.safe(Input.emptyString(), bimoCtVersion),
                Input.safe(Input.emptyString(), sendCtName),
                Input.safe(Input.emptyString(), sendCtVersion),
                Input.safe(Input.emptyString(), ndfrt),
                Input.safe(Input.emptyString(), unii),
                Input.safe(Input.emptyString(), whodrug),
                Input.safe(Input.emptyString(), loinc),
                Input.safe(Input.emptyString(), snomed),
                Input.safe(Input.emptyString(), projectName),
                Input.safe(Input.emptyString(), studyName),
                Input.safe(Input.emptyString(), groupName),

                Input.safe(Input.emptyString(), dataPackageName),
                reportSource,
                output,
                source,
                Input.safe(Input.asDefault(RuleFilter.ALL), standardFilter),
                Input.safe(Input.asDefault(FormatType.UNKNOWN_FORMAT), sourceFormatType),
                define,
                Input.safe(Input.asDefault(true), createAlways),
                Input.safe( Input.asDefault(new IdResponse()),engineVersion),
                Input.safe(Input.emptyString(), comment),
                Input.safe(Input.asDefault(DefineSourceType.NO_DEFINE), defineSourceType),
                ascpPath,
                transferTargetRate);
        }
    }

    /**
     * Turns placeholder release strings into null and keeps real values. For example, "Not
     * Applicable" gives null, while a release such as "26.0" is returned unchanged. A null input
     * is not a placeholder, so it is returned as null.
     */
    private static String defaultToNull(String s)
    {
        return isNotAssigned(s) ? null : s;
    }

    /**
     * The comparison is exact and case-sensitive, so "not configured" or a string with surrounding
     * spaces counts as assigned. Each comparison is called on the literal, so a null argument
     * gives false instead of throwing.
     */
    private static boolean isNotAssigned(String s)
    {
        return "Not Configured".equals(s) || "Not Applicable".equals(s) || "".equals(s);
    }

    /**
     * Public so callers outside the model can apply the same rule. The constants are the receivers
     * of equals, so a null argument returns false.
     */
    public static boolean isLatest(String s) { return LATEST.equals(s) || USING_LATEST.equals(s); }
}
