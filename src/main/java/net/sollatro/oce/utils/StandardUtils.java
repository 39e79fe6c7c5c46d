/*
 * Works out the standard name for a CLI run. A valid explicit standard wins. Otherwise it is
 * inferred from which source families were supplied, then from a single provided terminology, and
 * it falls back to UNDEFINED.
 */
package net.sollatro.oce.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.sollatro.oce.model.StandardFamily;
import net.sollatro.oce.model.StandardType;
import net.sollatro.oce.model.Terminologies;
import net.sollatro.oce.model.input.CliParameters;
import net.sollatro.oce.model.input.Input;

final class StandardUtils {
  private StandardUtils() {}

  static String resolveStandardFamily(final CliParameters arguments) {
    Input<StandardType> standardType;

    standardType = arguments.getStandard();
    if (StandardType.isValid(standardType)) {
      return standardType.get().name();
    }

    // SDTMIG needs SDTM sources without ADaM; any ADaM source gives ADaMIG even when SDTM is also
    // present. SEND is checked only after both. DEFINE needs a define file and hasSource returning
    // false for a null family.
    if (InputUtils.hasSource(StandardFamily.SDTM, arguments)
        && !InputUtils.hasSource(StandardFamily.ADaM, arguments)) {
      standardType = Input.asCalculated(StandardType.SDTMIG);
    } else if (InputUtils.hasSource(StandardFamily.ADaM, arguments)) {
      standardType = Input.asCalculated(StandardType.ADaMIG);
    } else if (InputUtils.hasSource(StandardFamily.SEND, arguments)) {
      standardType = Input.asCalculated(StandardType.SENDIG);
    } else if (arguments.getDefineFile().isProvided() && !InputUtils.hasSource(null, arguments)) {
      standardType = Input.asCalculated(StandardType.DEFINE);
    }

    if (!StandardType.isValid(standardType)) {
      final List<Terminologies> terminologies =
          Arrays.stream(Terminologies.values())
              .filter(input -> arguments.getTerminology(input).isProvided())
              .collect(Collectors.toList());
      // Exactly one provided terminology returns its family value rather than a StandardType name;
      // none, or two or more, give UNDEFINED.
      if (!terminologies.isEmpty() && terminologies.size() <= 1) {
        return terminologies.get(0).toStandardFamily().getValue();
      } else {
        standardType = Input.asDefault(StandardType.UNDEFINED);
      }
    }

    return standardType.get().name();
  }
}
