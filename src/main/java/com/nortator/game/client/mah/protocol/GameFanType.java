/*
 * Holds one shared table of winning-hand patterns, where each pattern is a single bit in a long
 * paired with a point multiplier and a localized name. init must run with a Context before any
 * lookup. It walks twelve multiplier levels in ascending order and pairs each level's flag array
 * with the string-array resource at the same index, so the table ends up ordered by multiplier.
 * Lookups take a combined bit set and test each entry with bitwise AND, returning the first name,
 * all matching names joined, or the matching entries sorted by multiplier. Also defines action bit
 * flags and a lazily created singleton that destroyInstance discards.
 */
package com.nortator.game.client.mah.protocol;

import android.content.Context;
import android.content.res.Resources;

import com.nortator.game.client.mah.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 将游戏番型信息保存在一个类的静态变量中，避免重复分配内存资源
 * 
 */
public class GameFanType {

    /**
     * Placeholder entry for a hand with no pattern bits, built in init with multiplier 0 and the
     * hu_null string.
     */
    private FanStruct huNull;
    private String liuJu;
    /**
     * Capacity 60 is only an initial size; init appends entries in level order.
     */
    private ArrayList<FanStruct> fanList = new ArrayList<FanStruct>(60);

    private GameFanType() {
    }

    /**
     * Empties and drops the list; only destroyInstance calls this, and a later getInstance builds
     * a new object with a fresh list.
     */
    private void release() {
        fanList.clear();
        fanList = null;
    }

    public void init(Context context) {
        // Replacing a filled list keeps a repeated init from adding every entry twice.
        if (!fanList.isEmpty()) {
            fanList = new ArrayList<FanStruct>(60);
        }

        /* 翻一等的牌型 */
        final long[] HT_LEVEL_1 = {
                HT_HU_ZIMO, HT_HU_LIANLIU, HT_HU_LAOSHAOFU, HT_HU_YAOJIUKE, HT_HU_MINGGANG, HT_HU_BIANZHANG, HT_HU_KANZHANG, HT_HU_DANDIAOJIANG, HT_HU_YIBANGAO
        };
        /* 翻两等的牌型 */
        final long[] HT_LEVEL_2 = {
                HT_HU_JIANKE, HT_HU_MENQING, HT_HU_PINGHU, HT_HU_SIGUIYI, HT_HU_SHUANGANKE, HT_HU_ANGANG, HT_HU_DUANYAO
        };
        /* 翻四等的牌型 */
        final long[] HT_LEVEL_4 = {
                HT_HU_QUANDAIYAO, HT_HU_BUQIUREN, HT_HU_SHUANGMINGGANG, HT_HU_HUJUEZHANG
        };
        /* 翻六等的牌型 */
        final long[] HT_LEVEL_6 = {
                HT_HU_PENGPENGHU, HT_HU_HUNYISE, HT_HU_QUANQIUREN, HT_HU_SHUANGANGANG
        };
        /* 翻八等的牌型 */
        final long[] HT_LEVEL_8 = {
                HT_HU_SHUANGJIANKE, HT_HU_MIAOSHOUHUICHUN, HT_HU_HAIDILAOYUE, HT_HU_GANGSHANGHUA, HT_HU_QIANGGANG
        };
        /* 翻十二等的牌型 */
        final long[] HT_LEVEL_12 = {
                HT_HU_DAYUWU, HT_HU_XIAOYUWU, HT_HU_SANFENGKE
        };
        /* 翻十六等的牌型 */
        final long[] HT_LEVEL_16 = {
                HT_HU_QINGLONG, HT_HU_YISESANBUGAO, HT_HU_SANANKE, HT_HU_TIANTING
        };
        /* 翻二十四等的牌型 */
        final long[] HT_LEVEL_24 = {
                HT_HU_QINGYISE, HT_HU_QIDUI, HT_HU_YISESANTONGSHUN, HT_HU_YISESANJIEGAO, HT_HU_RENHU
        };
        /* 翻三十二等的牌型 */
        final long[] HT_LEVEL_32 = {
                HT_HU_YISESIBUGAO, HT_HU_SANGANG, HT_HU_HUNYAOJIU, HT_HU_DIHU
        };
        /* 翻四十八等的牌型 */
        final long[] HT_LEVEL_48 = {
                HT_HU_YISESIJIEGAO, HT_HU_YISESITONGSHUN, HT_HU_TIANHU
        };
        /* 翻六十四等的牌型 */
        final long[] HT_LEVEL_64 = {
                HT_HU_YISESHUANGLONGHUI, HT_HU_SIANKE, HT_HU_ZIYISE, HT_HU_XIAOSANYUAN, HT_HU_XIAOSIXI
        };
        /* 翻八十八等的牌型 */
        final long[] HT_LEVEL_88 = {
                HT_HU_LIANQIDUI, HT_HU_SIGANG, HT_HU_JIULIANBAODENG, HT_HU_DASANYUAN, HT_HU_DASIXI
        };
        /* 番型数组 */
        final long[][] FAN_TYPE_LIST = {
                HT_LEVEL_1, HT_LEVEL_2, HT_LEVEL_4, HT_LEVEL_6, HT_LEVEL_8, HT_LEVEL_12, HT_LEVEL_16, HT_LEVEL_24,
                HT_LEVEL_32, HT_LEVEL_48, HT_LEVEL_64, HT_LEVEL_88
        };
        /* 倍率 */
        final int[] TAI = {
                1, 2, 4, 6, 8, 12, 16, 24, 32, 48, 64, 88
        };
        /* 名称 */
        final int[] FAN_RESOURCE_ID = new int[] {
                R.array.fan_name_1, R.array.fan_name_2, R.array.fan_name_4, R.array.fan_name_6,
                R.array.fan_name_8, R.array.fan_name_12, R.array.fan_name_16, R.array.fan_name_24, R.array.fan_name_32,
                R.array.fan_name_48, R.array.fan_name_64, R.array.fan_name_88
        };

        Resources res = context.getResources();
        // Index i ties FAN_TYPE_LIST, TAI and FAN_RESOURCE_ID together, so those three arrays must
        // keep the same length and order.
        for (int i = 0; i < FAN_TYPE_LIST.length; ++i) {
            final long[] fanType = FAN_TYPE_LIST[i];
            final int nMul = TAI[i];
            String[] fanStrList = res.getStringArray(FAN_RESOURCE_ID[i]);
            // The names drive the loop but fanType[j] supplies the flag, so each resource array
            // must have no more entries than its level array and must list names in the same
            // order.
            for (int j = 0; j < fanStrList.length; ++j) {
                fanList.add(new FanStruct(fanType[j], nMul, fanStrList[j]));
            }
        }

        liuJu = context.getResources().getString(R.string.hu_null);
        huNull = new FanStruct(HT_HU_NUL, 0, liuJu);
    }

    /**
     * 查找番型列表中是否有该番型
     * 
     * @param dwFanType
     * @return 如果找到返回第一个匹配的番名，否则返回null
     */
    public String findFanName(long dwFanType) {
        // Zero has no bits and would match nothing anyway; returning early also skips the scan.
        if (dwFanType == HT_HU_NUL) {
            return null;
        }

        // Returns the first hit in table order, which is ascending by multiplier; for example,
        // HT_HU_ZIMO | HT_HU_QINGYISE yields the 1-point name, not the 24-point one.
        for (FanStruct fan : fanList) {
            if ((dwFanType & fan.dwFanType) != 0L) {
                return fan.strName;
            }
        }

        return null;

    }

    /**
     * 获取一个分隔的番名
     * 
     * @param fanInfo
     *            番型
     */
    public String getFanName(long fanInfo) {
        // Delegates with multipliers left out of the text.
        return getFanName(fanInfo, false);
    }

    public ArrayList<FanStruct> getFanList(long fanInfo) {
        ArrayList<FanStruct> fanStructs = new ArrayList<FanStruct>();
        if (fanInfo != HT_HU_NUL) {
            for (FanStruct fan : fanList) {
                // Collects every entry whose bit is set, so a combined value yields one entry per
                // recognized pattern; bits with no table entry are ignored.
                if ((fanInfo & fan.dwFanType) != 0L) {
                    fanStructs.add(fan);
                }
            }
            if (!fanStructs.isEmpty()) {
                Collections.sort(fanStructs, new Comparator<FanStruct>() {
                    @Override
                    public int compare(FanStruct object1, FanStruct object2) {
                        // Sorts in descending order of multiplier. Collections.sort is stable, so
                        // equal multipliers keep their table order, and with multipliers of at
                        // most 88 the subtraction cannot overflow.
                        return object2.nMul - object1.nMul;
                    }
                });
            }
        }
        return fanStructs;
    }

    /**
     * 获取番名
     * 
     * @param fanInfo
     *            叠加的番数
     * @param isShowPer
     *            是否显示每个番的倍率
     * @return 如果此玩家未胡牌，返回null，否则返回一个分隔的番名
     */
    public String getFanName(long fanInfo, boolean isShowPer) {
        if (fanInfo == HT_HU_NUL) {
            return null;
        }

        StringBuilder fanNameBuilder = new StringBuilder();
        for (FanStruct fan : fanList) {
            if ((fanInfo & fan.dwFanType) != 0L) {
                fanNameBuilder.append(fan.strName);
                if (isShowPer) {
                    // With isShowPer, the number is appended straight after the name; for example,
                    // a 6-point pattern becomes its name followed by 6 and a space.
                    fanNameBuilder.append(fan.nMul);
                }
                // Every name, including the last, is followed by a space, so a non-null result
                // always ends with one.
                fanNameBuilder.append(" ");
            }
        }
        // A nonzero value with no recognized bit yields null, the same as HT_HU_NUL.
        if (fanNameBuilder.length() > 0) {
            return fanNameBuilder.toString();
        }
        return null;
    }

    /** 未胡 */
    public static final long HT_HU_NUL = 0;
    /**
     * Bit 0; it appears in no level array, so the name lookups never report it.
     */
    public static final long HT_HU_PIHU = 1;
    /** 自摸 */
    public static final long HT_HU_ZIMO = 2;
    /** 明杠 */
    public static final long HT_HU_MINGGANG = 32;
    /** 边张 */
    public static final long HT_HU_BIANZHANG = 64;
    /** 坎张 */
    public static final long HT_HU_KANZHANG = 128;
    /** 单钓将 */
    public static final long HT_HU_DANDIAOJIANG = 256;
    /** 幺九刻 */
    public static final long HT_HU_YAOJIUKE = 16;
    /** 一般高 */
    public static final long HT_HU_YIBANGAO = 512;
    /** 连七对 */
    public static final long HT_HU_LIANQIDUI = 1024;
    /**
     * Bit 11; it is also absent from every level array and so is never named.
     */
    public static final long HT_HU_READY = 2048;
    /** 老少副 */
    public static final long HT_HU_LAOSHAOFU = 8;
    /** 连六 */
    public static final long HT_HU_LIANLIU = 4;
    /** 简刻 */
    public static final long HT_HU_JIANKE = 4096;
    /** 门清 */
    public static final long HT_HU_MENQING = 8192;
    /** 平胡 */
    public static final long HT_HU_PINGHU = 16384;
    /** 四归一 */
    public static final long HT_HU_SIGUIYI = 32768;
    /** 双暗刻 */
    public static final long HT_HU_SHUANGANKE = 65536;
    /** 暗杠 */
    public static final long HT_HU_ANGANG = 131072;
    /** 胡绝张 */
    public static final long HT_HU_HUJUEZHANG = 4194304;
    /** 不求人 */
    public static final long HT_HU_BUQIUREN = 1048576;
    /** 碰碰胡 */
    public static final long HT_HU_PENGPENGHU = 8388608;
    /** 混一色 */
    public static final long HT_HU_HUNYISE = 16777216;
    /** 全求人 */
    public static final long HT_HU_QUANQIUREN = 33554432;
    /** 双简刻 */
    public static final long HT_HU_SHUANGJIANKE = 134217728;
    /** 双明杠 */
    public static final long HT_HU_SHUANGMINGGANG = 2097152;
    /** 双暗杠 */
    public static final long HT_HU_SHUANGANGANG = 67108864;
    /** 全带幺 */
    public static final long HT_HU_QUANDAIYAO = 524288;
    /** 断幺 */
    public static final long HT_HU_DUANYAO = 262144;
    /** 地胡 */
    public static final long HT_HU_DIHU = 144115188075855872L;
    /** 海底捞月 */
    public static final long HT_HU_HAIDILAOYUE = 536870912;
    /** 妙手回春 */
    public static final long HT_HU_MIAOSHOUHUICHUN = 268435456;
    /** 杠上开花 */
    public static final long HT_HU_GANGSHANGHUA = 1073741824;
    /** 抢杠 */
    public static final long HT_HU_QIANGGANG = 2147483648L;
    /** 清一色 */
    public static final long HT_HU_QINGYISE = 274877906944L;
    /** 三暗刻 */
    public static final long HT_HU_SANANKE = 137438953472L;
    /** 三杠 */
    public static final long HT_HU_SANGANG = 8796093022208L;
    /** 清龙 */
    public static final long HT_HU_QINGLONG = 34359738368L;
    /** 三风刻 */
    public static final long HT_HU_SANFENGKE = 17179869184L;
    /** 一色三步高 */
    public static final long HT_HU_YISESANBUGAO = 68719476736L;
    /** 小三元 */
    public static final long HT_HU_XIAOSANYUAN = 1125899906842624L;
    /** 小四喜 */
    public static final long HT_HU_XIAOSIXI = 2251799813685248L;
    /** 大于五 */
    public static final long HT_HU_DAYUWU = 4294967296L;
    /** 小于五 */
    public static final long HT_HU_XIAOYUWU = 8589934592L;
    /** 一色三同顺 */
    public static final long HT_HU_YISESANTONGSHUN = 1099511627776L;
    /** 一色三节高 */
    public static final long HT_HU_YISESANJIEGAO = 2199023255552L;
    /** 混幺九 */
    public static final long HT_HU_HUNYAOJIU = 17592186044416L;
    /** 人胡 */
    public static final long HT_HU_RENHU = 288230376151711744L;
    /** 四杠 */
    public static final long HT_HU_SIGANG = 4503599627370496L;
    /** 天听 */
    public static final long HT_HU_TIANTING = 576460752303423488L;
    /** 一色四步高 */
    public static final long HT_HU_YISESIBUGAO = 4398046511104L;
    /** 一色四同顺 */
    public static final long HT_HU_YISESITONGSHUN = 70368744177664L;
    /** 一色四节高 */
    public static final long HT_HU_YISESIJIEGAO = 35184372088832L;
    /** 字一色 */
    public static final long HT_HU_ZIYISE = 562949953421312L;
    /** 七对子 */
    public static final long HT_HU_QIDUI = 549755813888L;
    /** 四暗刻 */
    public static final long HT_HU_SIANKE = 281474976710656L;
    /** 天胡 */
    public static final long HT_HU_TIANHU = 72057594037927936L;
    /** 一色双龙会 */
    public static final long HT_HU_YISESHUANGLONGHUI = 140737488355328L;
    /** 大三元 */
    public static final long HT_HU_DASANYUAN = 18014398509481984L;
    /** 大四喜 */
    public static final long HT_HU_DASIXI = 36028797018963968L;
    /** 九连宝灯 */
    public static final long HT_HU_JIULIANBAODENG = 9007199254740992L;

    /** 明杠 */
    public static final int AT_MKONG = 0x10;
    /** 碰 */
    public static final int AT_PENG = 0x8;
    /** 暗杠 */
    public static final int AT_AKONG = 0x20;
    /** B 杠 */
    public static final int AT_BKONG = 0x40;
    /** 杠摸 */
    public static final int AT_KONGBU = 0x80;
    /** 放炮 */
    public static final int AT_HU = 0x100;
    /** 听牌 */
    public static final int AT_TING = 0x200;
    /** 吃右边 */
    public static final int AT_QCHOW = 0x01;
    /** 吃中间 */
    public static final int AT_ZCHOW = 0x02;
    /** 吃左边 */
    public static final int AT_HCHOW = 0x04;
    /**
     * 无动作
     */
    public static final int AT_NONE = 0x00;

    public static final int INVALID_MAH = 0xff;
    public static final int STAND_MAH_BLANK = 0;
    public static final int LIE_MAH_BACK = 0;

    /**
     * True when any bit of type is set in actionType; for example, AT_PENG | AT_HU is 0x108, which
     * gives true against AT_HU and false against AT_TING. Passing AT_NONE always gives false.
     */
    public static final boolean isActionType(int actionType, int type) {
        return (actionType & type) != 0;
    }

    /**
     * Null until init has run.
     */
    public FanStruct getNullFan() {
        return huNull;
    }

    /**
     * The same string as the null entry's name, and likewise null before init.
     */
    public String getNullFanName() {
        return liuJu;
    }

    /**
     * Public and assignable, so getInstance creates an object only while this field is null.
     */
    public static GameFanType instance;

    /**
     * Created on first call without a Context; callers must still call init before any lookup
     * returns a name.
     */
    public static GameFanType getInstance() {
        if (instance == null) {
            instance = new GameFanType();
        }
        return instance;
    }

    /**
     * After this call, getInstance returns a new, empty object that needs init again.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.release();
        }
        instance = null;
    }

    public static class FanStruct {
        /**
         * Scales every level multiplier; at 1 the stored nMul equals the TAI value, for example 88
         * for the top level.
         */
        private static final int MULTIPLE = 1;

        /**
         * One bit from the HT_HU constants; lookups AND it with a result's combined flags.
         */
        public long dwFanType;
        public int nMul;
        public String strName;

        /**
         * Private, so only init creates entries.
         */
        private FanStruct(long dwFanType, int nMul, String strName) {
            super();
            this.dwFanType = dwFanType;
            this.nMul = nMul * MULTIPLE;
            this.strName = strName;
        }

    }
}
