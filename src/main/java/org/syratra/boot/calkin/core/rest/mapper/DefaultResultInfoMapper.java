/*
 * Identity mapping that returns the given result info object itself, with no conversion or copy.
 */
package org.syratra.boot.calkin.core.rest.mapper;

import org.syratra.boot.calkin.core.model.ResultInfo;

/**
 * 默认结果信息映射器
 * @see ResultInfo
 *
 */
public class DefaultResultInfoMapper implements ResultInfoMapper<ResultInfo<?>> {

    @Override
    public ResultInfo<?> apply(ResultInfo<?> resultInfo) {
        return resultInfo;
    }

}
