/*
 * Supplies the list of MatcherInfo entries through one lookup.
 */
package org.syratra.boot.calkin.core.security.matcher;

import java.util.List;

/**
 * 元数据信息服务接口
 */
public interface MetaDataService {

    List<MatcherInfo> findMatchers();

}
