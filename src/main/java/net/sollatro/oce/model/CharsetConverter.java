/*
 * Converts a command-line encoding option into a Charset, accepting only a fixed set of UTF-8 and
 * Chinese encodings after normalising aliases; a rejected name raises a ClientException.
 */
package net.sollatro.oce.model;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import joptsimple.ValueConverter;

import net.sollatro.oce.clients.core.exception.ClientException;
import net.sollatro.oce.clients.validator.exception.ValidatorErrorCode;

import org.apache.commons.lang3.StringUtils;

public class CharsetConverter
        implements ValueConverter<Charset>
{
    /**
     * Holds canonical names only; getExpectedEncoding rewrites aliases before the lookup, which is
     * case-sensitive.
     */
    private static final Set<String> ENCODINGS_SUPPORTED =
            new HashSet<>(Arrays.asList("UTF-8", "EUC-CN", "GB2312", "GBK", "MS936", "CP936", "GB18030", "Big5"));

    @Override
    public Charset convert(String encoding) {
        // Blank or null input skips the check and goes straight to Charset.forName.
        if (StringUtils.isNotBlank(encoding)) {
            // Upper-casing first means " big5 " becomes "BIG5", which the switch then maps back to
            // "Big5" so the set lookup matches.
            encoding = getExpectedEncoding(encoding.trim().toUpperCase());
            if (!ENCODINGS_SUPPORTED.contains(encoding)) {
                throw new ClientException(ValidatorErrorCode.INVALID_ENCODING,
                        String.format("Encoding for Validation must be one of %s", ENCODINGS_SUPPORTED.toString()));
            }
        }
        return Charset.forName(encoding);
    }

    @Override
    public Class<? extends Charset> valueType() {
        return Charset.class;
    }

    @Override
    public String valuePattern() {
        return null;
    }

    private String getExpectedEncoding(String encoding) {
        switch (encoding) {
            case "EUC-CN":
                encoding = "GB2312";
                break;
            case "MS936":
            case "CP936":
                encoding = "GBK";
                break;
            case "BIG5":
                encoding = "Big5";
                break;
            default:
        }
        return encoding;
    }
}
