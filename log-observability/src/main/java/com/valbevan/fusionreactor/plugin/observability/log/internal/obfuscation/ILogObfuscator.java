/*
 * Declares the one operation that takes a log entry and returns it, possibly rewritten with
 * sensitive text replaced.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation;

import com.valbevan.fusionreactor.plugin.observability.log.internal.model.FusionReactorLogEntry;

public interface ILogObfuscator {

	FusionReactorLogEntry obfuscate(FusionReactorLogEntry logEntry);

}
