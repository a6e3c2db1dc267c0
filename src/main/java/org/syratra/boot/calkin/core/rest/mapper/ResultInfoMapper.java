/*
 * Functional type that converts a result info of any payload type into a value of type R.
 */
package org.syratra.boot.calkin.core.rest.mapper;

import java.util.function.Function;

import org.syratra.boot.calkin.core.model.ResultInfo;

@FunctionalInterface
public interface ResultInfoMapper<R> extends Function<ResultInfo<?>, R> {

}
