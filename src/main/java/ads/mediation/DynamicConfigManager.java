/*
 * Keeps ratio tables per key that change with the number of days since install, built from compact
 * strings such as "0:id1:0.1,id2:0.9;3:id1:0.5". addConfig runs a string through parseConfig and
 * parseItems into a map from install day to IdRatioConfig lists and stores it in configs.
 * indexConfig then builds the lookup map in ratiosByKey and the sorted day list in
 * installDaysByKey. Lookups use the largest configured day that is not above the requested day,
 * chosen by findMatchedInstallDay. The ForToday variants take that day from InstallDaysUtil, which
 * needs init to have supplied a context first.
 */
package ads.mediation;

import android.content.Context;

import app.ads.events.AdEventReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicConfigManager {

    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    public static volatile DynamicConfigManager instance;

    // Map<key, Map<installDay, List<IdRatioConfig>>>
    public final Map configs;

    // 存储每个key对应的Map<installDay, Map<id, ratio>>
    public final Map ratiosByKey;

    // 存储每个key对应的安装日期列表，已排序
    public final Map installDaysByKey;

    /**
     * Application context kept from init. While it is null, the ForToday lookups fall back to
     * install day 0.
     */
    public Context appContext;

    public DynamicConfigManager() {
        this.configs = new HashMap<>();
        this.ratiosByKey = new HashMap<>();
        this.installDaysByKey = new HashMap<>();
        AdLog.d2("DynamicConfigManager initialized");
    }

    public static DynamicConfigManager getInstance() {
        if (instance == null) {
            synchronized (DynamicConfigManager.class) {
                if (instance == null) {
                    instance = new DynamicConfigManager();
                }
            }
        }

        return instance;
    }

    /**
     * 初始化上下文
     * 
     * @param context 应用上下文
     */
    public void init(Context context) {
        if (context != null) {
            // Only the application context is kept, so an Activity passed in is not held. A null
            // argument is ignored and leaves any earlier context in place.
            this.appContext = context.getApplicationContext();
            AdLog.d2("DynamicConfigManager initialized with context");
        }
    }

    /**
     * 添加或更新动态配置
     * 
     * @param key    配置键名
     * @param config 配置字符串，格式: "日数:内容;日数:内容"
     *               例如: "0:id1:0.1,id2:0.9;1:id1:0.3,id2:0.7"
     * @return 是否添加成功
     */
    public boolean addConfig(String key, String config) {
        if (key == null || key.trim().isEmpty()) {
            AdLog.w("DynamicConfigManager: key cannot be null or empty");
            return false;
        }

        // A blank or malformed string yields null, and an empty result such as from ";;" is also
        // rejected. In both cases the key's previous config and index stay unchanged.
        Map parsedConfig = parseConfig(config);
        if (parsedConfig == null || parsedConfig.isEmpty()) {
            AdLog.w("DynamicConfigManager: failed to parse config for key=" + key);
            return false;
        }

        // configs is written before logConfigDetails, which reads from it. indexConfig replaces
        // the key's whole index rather than merging it with an earlier config.
        configs.put(key, parsedConfig);
        indexConfig(key, parsedConfig);

        AdLog.d2("DynamicConfigManager: config added/updated for key=" + key + ", installDays=" + parsedConfig.size());
        logConfigDetails(key);

        return true;
    }

    /**
     * 解析配置字符串
     * 格式: "日数:内容;日数:内容"
     * 
     * @param config 配置字符串
     * @return 解析后的Map<int, List<IdRatioConfig>>
     */
    public final Map parseConfig(String config) {
        if (config == null || config.trim().isEmpty()) {
            return null;
        }

        Map result = new HashMap<>();

        // 按分号分割不同的日数配置
        String[] dayConfigs = config.split(";");

        // Example: "0:id1:0.1,id2:0.9;1:id1:0.3,id2:0.7" splits into two day entries, and the
        // first gives day 0 with the content "id1:0.1,id2:0.9". Blank segments, such as after a
        // trailing ";", are skipped.
        for (String dayConfig : dayConfigs) {
            dayConfig = dayConfig.trim();
            if (dayConfig.isEmpty()) {
                continue;
            }

            // 查找第一个冒号，分离日数和内容
            int colonIndex = dayConfig.indexOf(":");
            // Only the first colon separates the day, because the item content also contains
            // colons. A missing colon, or one at position 0 with no day digits, fails the whole
            // config.
            if (colonIndex <= 0) {
                AdLog.w("Invalid day config format: " + dayConfig);
                return null;
            }

            String dayPart = dayConfig.substring(0, colonIndex).trim();
            String contentPart = dayConfig.substring(colonIndex + 1).trim();

            // 移除可能存在的大括号
            if (contentPart.startsWith("{") && contentPart.endsWith("}")) {
                // Lets the content be written as "2:{a:0.5,b:0.5}". The braces are stripped only
                // when both are present.
                contentPart = contentPart.substring(1, contentPart.length() - 1).trim();
            }

            // 解析安装日数
            int installDay;
            try {
                // A negative or non-numeric day fails the whole parse rather than just skipping
                // that segment.
                installDay = Integer.parseInt(dayPart);
                if (installDay < 0) {
                    AdLog.w("Install day must be non-negative: " + dayPart);
                    return null;
                }
            } catch (NumberFormatException e) {
                AdLog.w("Invalid install day format: " + dayPart);
                return null;
            }

            // 解析内容部分，内容格式: "id1:0.1,id2:0.9"
            List items = parseItems(contentPart);
            // A day with empty content, such as "3:" or "3:{}", gets an empty list here and so
            // rejects the entire config.
            if (items == null || items.isEmpty()) {
                AdLog.w("Failed to parse config content for day " + installDay);
                return null;
            }

            // A repeated day replaces the earlier segment's items, so "0:a:1;0:b:1" keeps only b
            // for day 0.
            result.put(installDay, items);
        }

        return result;
    }

    /**
     * 解析配置项
     * 格式: "id1:ratio1,id2:ratio2,..."
     * 
     * @param itemsStr 配置项字符串
     * @return 配置项列表
     */
    public final List parseItems(String itemsStr) {
        if (itemsStr == null || itemsStr.trim().isEmpty()) {
            // Blank input gives an empty list, which parseConfig then treats as a failure.
            return new ArrayList<>(); // 允许空内容
        }

        List items = new ArrayList<>();

        // 按逗号分割各个配置项
        String[] itemArray = itemsStr.split(",");

        // 检查数量限制
        if (itemArray.length > 4) {
            // The limit counts raw comma pieces before blanks are dropped. "a:1,,b:1,c:1,d:1" has
            // five pieces and is rejected even though it holds only four items.
            AdLog.w("Config items exceed limit: " + itemArray.length);
            return null;
        }

        for (String itemStr : itemArray) {
            itemStr = itemStr.trim();
            if (itemStr.isEmpty()) {
                continue;
            }

            // 按冒号分割ID和比例
            String[] parts = itemStr.split(":");
            // Each item needs exactly one colon, so "a:0.1:x" or a bare "a" fails the whole day.
            if (parts.length != 2) {
                AdLog.w("Invalid config item format: " + itemStr);
                return null;
            }

            String id = parts[0].trim();
            String ratioStr = parts[1].trim();

            if (id.isEmpty()) {
                AdLog.w("Config item ID is empty: " + itemStr);
                return null;
            }

            // 解析比例
            try {
                // The ratio is whatever Float.parseFloat yields, so "1e-1" is stored as 0.1.
                float ratio = Float.parseFloat(ratioStr);
                items.add(new IdRatioConfig(id, ratio));
            } catch (NumberFormatException e) {
                AdLog.w("Invalid ratio format: " + ratioStr);
                return null;
            }
        }

        return items;
    }

    /**
     * 为config建立索引
     * 
     * @param key    配置键名
     * @param config 配置内容
     */
    public final void indexConfig(String key, Map config) {
        // Builds a map from id to ratio for each day, so getRatio can look up an id directly
        // instead of scanning the list.
        Map ratioMap = new HashMap<>();
        Iterator iterator = config.entrySet().iterator();
        Iterator configIterator;
        
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            int installDay = (Integer) entry.getKey();
            List items = (List) entry.getValue();

            Map dayRatioMap = new HashMap<>();
            configIterator = items.iterator();
            
            while (configIterator.hasNext()) {
                Object obj = configIterator.next();
                IdRatioConfig idRatioConfig = (IdRatioConfig) obj;
                // When a day lists the same id twice, the later ratio overwrites the earlier one.
                dayRatioMap.put(idRatioConfig.getId(), idRatioConfig.getRatio());
            }

            ratioMap.put(installDay, dayRatioMap);
        }

        ratiosByKey.put(key, ratioMap);

        // 存储已排序的安装日期列表
        ArrayList installDays = new ArrayList<>(config.keySet());
        Collections.sort(installDays);
        installDaysByKey.put(key, installDays);
    }

    /**
     * 获取当前日期对应的自然安装日数
     * 使用appContext作为上下文来获取日期计算
     * 
     * @return 自然安装日数；如果上下文未初始化则返回0
     */
    public int getNaturalInstallDays() {
        // Without a context the missing context is reported as an error and 0 is used, so lookups
        // then behave as for a brand-new install.
        if (appContext == null) {
            AdLog.w("DynamicConfigManager context is null");
            AdEventReporter.reportInstallDayError("getNaturalInstallDays : " + "DynamicConfigManager context is null");
            return 0;
        }

        return InstallDaysUtil.getNaturalInstallDays(appContext);
    }

    /**
     * 获取当前日期在配置中满足已排序初始日期列表中比它小的且值最大的日期
     * 如果当前日期小于已排序初始日期列表第一个日期则返回当前日期
     * 
     * @param key 配置键名
     * @param requestedInstallDays 传入的安装日数
     * @return 匹配的安装日期
     */
    public final int findMatchedInstallDay(String key, int requestedInstallDays) {
        List installDays = (List) installDaysByKey.get(key);
        // A key that was never added yields day 0.
        if (installDays == null || installDays.isEmpty()) {
            return 0;
        }

        // 如果传入的安装日数小于配置中最小的日期，返回传入日数
        if (requestedInstallDays < (Integer) installDays.get(0)) {
            // Example: with days [2,5], a request for 1 returns 1. Day 1 has no entry, so getRatio
            // returns 0 and getItemIds returns an empty list.
            return requestedInstallDays;
        }

        // 从后向前遍历查找满足条件且值最大的日期
        for (int i = installDays.size() - 1; i >= 0; i--) {
            // Example: with days [0,3,7], a request for 5 passes 7 and stops at 3, returning 3. A
            // request for 10 returns 7.
            int currentDate = (Integer) installDays.get(i);
            if (currentDate <= requestedInstallDays) {
                return currentDate;
            }
        }

        // 如果没有找到比当前日期小的日期，返回最小的日期
        return (Integer) installDays.get(0);
    }

    /**
     * 根据key和安装日数获取对应的id和ratio
     * 
     * @param key          配置键名
     * @param installDays  安装日数
     * @param id           要查询的配置项ID
     * @return ratio值，如果没找到返回0.0
     */
    public float getRatio(String key, int installDays, String id) {
        // Every miss yields 0.0, the same value a configured ratio of 0 gives. Misses are null
        // arguments, an unknown key, an unmatched day or an unknown id.
        if (key == null || id == null) {
            return 0.0f;
        }

        Map ratioMap = (Map) ratiosByKey.get(key);
        if (ratioMap == null || ratioMap.isEmpty()) {
            return 0.0f;
        }

        int matchedDay = findMatchedInstallDay(key, installDays);

        Map dayMap = (Map) ratioMap.get(matchedDay);
        if (dayMap == null) {
            return 0.0f;
        }

        Float ratio = (Float) dayMap.get(id);
        if (ratio != null) {
            return ratio.floatValue();
        }

        return 0.0f;
    }

    /**
     * 获取匹配的比例 - 使用自然安装日数获取
     * 此方法会获取当前日期对应的自然安装日数，然后调用带参数的getRatio方法
     * 
     * @param key 配置键名
     * @param id  要查询的配置项ID
     * @return 对应的ratio值
     */
    public float getRatioForToday(String key, String id) {
        // Uses day 0 when init has not supplied a context.
        int naturalInstallDays = getNaturalInstallDays();
        return getRatio(key, naturalInstallDays, id);
    }

    /**
     * 根据key获取所有配置IDs
     * 
     * @param key 配置键名
     * @return ID列表
     */
    public List getItemIds(String key, int installDays) {
        // Returns a new list on each call. Its order follows the HashMap keys, not the order in
        // the config string.
        Map ratioMap = (Map) ratiosByKey.get(key);
        if (ratioMap == null || ratioMap.isEmpty()) {
            return new ArrayList<>();
        }

        // 使用公共方法获取匹配的安装日期
        int matchedDay = findMatchedInstallDay(key, installDays);

        Map dayMap = (Map) ratioMap.get(matchedDay);
        if (dayMap == null) {
            return new ArrayList<>();
        }

        return new ArrayList<>(dayMap.keySet());
    }

    /**
     * 获取匹配的配置IDs - 使用自然安装日数获取
     * 此方法会获取当前日期对应的自然安装日数，然后调用带参数的getItemIds方法
     * 
     * @param key 配置键名
     * @return ID列表
     */
    public List getItemIdsForToday(String key) {
        int naturalInstallDays = getNaturalInstallDays();
        return getItemIds(key, naturalInstallDays);
    }

    /**
     * 获取配置数量
     * 
     * @return 配置总数
     */
    public int getConfigCount() {
        // Counts keys, not days or items.
        return configs.size();
    }

    /**
     * 打印配置详情
     * 
     * @param key 配置键名
     */
    public final void logConfigDetails(String key) {
        // Reads the parsed lists in configs rather than the index. It therefore shows duplicate
        // ids within a day that the index collapsed.
        Map config = (Map) configs.get(key);
        if (config == null) return;

        AdLog.d2("Config details for " + key + ":");

        Iterator iterator = config.entrySet().iterator();
        Iterator itemIterator;
        
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            int installDay = (Integer) entry.getKey();
            List items = (List) entry.getValue();

            StringBuilder sb = new StringBuilder();
            sb.append("  Day ").append(installDay).append(": ");

            itemIterator = items.iterator();
            
            while (itemIterator.hasNext()) {
                IdRatioConfig item = (IdRatioConfig) itemIterator.next();
                sb.append(item.getId()).append(":").append(item.getRatio()).append(" ");
            }

            AdLog.d2(sb.toString());
        }
    }

    /**
     * 打印配置状态信息
     */
    public void logStatus() {
        AdLog.d2("=== DynamicConfigManager Status ===");
        AdLog.d2("Total configs: " + getConfigCount());

        Iterator iterator = configs.entrySet().iterator();
        Map config;
        Iterator configIterator;
        
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            config = (Map) entry.getValue();

            AdLog.d2("Key: " + key);
            // Prints the sorted day list from installDaysByKey beside each key's raw per-day
            // entries.
            AdLog.d2("  Install days: " + installDaysByKey.get(key));

            configIterator = config.entrySet().iterator();
            
            while (configIterator.hasNext()) {
                Map.Entry itemEntry = (Map.Entry) configIterator.next();
                int installDay = (Integer) itemEntry.getKey();
                List items = (List) itemEntry.getValue();

                AdLog.d2("  Day " + installDay + ": " + items.size() + " items");

                Iterator itemIterator = items.iterator();
                
                while (itemIterator.hasNext()) {
                    IdRatioConfig obj = (IdRatioConfig) itemIterator.next();
                    // The line text comes from IdRatioConfig's toString.
                    AdLog.d2("    " + obj);
                }
            }
        }

        AdLog.d2("==================================");
    }
}
