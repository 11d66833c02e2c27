/*
 * Checks, under Robolectric with the app's shipped assets, that ConfigManager turns a scanned
 * Bluetooth name into a lamp type and serves that type's power, settings, spectrum choices, custom
 * curves, mode schedules and eight weeks of open-tank data. Each test that reads model or open
 * data first calls setDeviceCount with a lamp count and a tank, because those reads share the
 * tank's power among its lamps. The last test builds a separate ConfigManager while
 * MyApplication's instance points at an application whose assets come from the system resources.
 * It restores the real instance in finally.
 */
package com.ixreno.qunchen.aquariumlamp.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.ixreno.qunchen.aquariumlamp.MyApplication;
import com.ixreno.qunchen.aquariumlamp.entity.AquariumBean;
import com.ixreno.qunchen.aquariumlamp.entity.config.AllConfig;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramContent;
import com.ixreno.qunchen.aquariumlamp.entity.config.FramMode;
import com.ixreno.qunchen.aquariumlamp.entity.config.Link;
import com.ixreno.qunchen.aquariumlamp.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** ConfigManager reads lamp types and their light data from the shipped assets. */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    /**
     * Taken from the companion; the tests only read from it, apart from the device count and tank
     * they set.
     */
    private final ConfigManager config = ConfigManager.Companion.getInstance();

    @Test
    public void wrgLampReadsItsTypeModelCustomFanAndOpenData() {
        // The scanned name WRG-140-P0A holds the type's name WRG-140-P0, which is enough to find
        // the type; the later reads all key on the bare type name.
        LampType type = config.getLampTypeFromBleName("WRG-140-P0A");
        assertEquals("WRG-140-P0", type.getType_ble_name());
        assertEquals("WRG", type.getType_file_prefix());
        assertEquals(ViewTypeEnum.WRGB, type.getViewType());
        assertEquals(140.0, config.getLampMaxPower("WRG-140-P0"), 0);
        assertTrue(config.hasLampType("WRG-140-P0A"));

        // the lamp's settings (-ALL) and the choices of a spectrum (-WHITE-LIGHT lists serials 11..20)
        assertEquals(40, config.getFront10Config("WRG-140-P0").size());
        // The initial setting is serial 9 at 126 W, which is 90% of the 140 W maximum read just
        // above.
        assertEquals("9", config.getInitData("WRG-140-P0").getNumber());
        assertEquals(126.0, config.getInitData("WRG-140-P0").getPower(), 0);
        // The spectrum's default is serial 17 with W at 70, inside the 11..20 range that
        // getCustomBean lists below.
        AllConfig white = config.getDefColorData("WRG-140-P0", Constants.ColorModel.INSTANCE.getWHILE());
        assertEquals("17", white.getNumber());
        assertEquals(70, white.getColor_W());
        // The max-power setting carries the full 140 W, the same figure getLampMaxPower gives.
        assertEquals(140.0, config.getMaxPowerConfig("WRG-140-P0").getPower(), 0);
        // Ten choices in serial order: index 0 is serial 11 and index 9, serial 20, has W at 100.
        List<AllConfig> whites = config.getCustomBean("WRG-140-P0", Constants.ColorModel.INSTANCE.getWHILE());
        assertEquals(10, whites.size());
        assertEquals("11", whites.get(0).getNumber());
        assertEquals(100, whites.get(9).getColor_W());

        // custom bars: the fan curve and a colour curve
        List<Link> fan = config.getCustomCustomData("WRG-140-P0", "F");
        // Eleven fan points, where the last one, at index 10, holds proportion 10 and value 255.
        assertEquals(11, fan.size());
        assertEquals(10, fan.get(10).getProportion());
        assertEquals(255.0, fan.get(10).getValue(), 0);
        // A colour bar has 101 points, starting at proportion 0, against 11 for the fan.
        List<Link> w = config.getCustomCustomData("WRG-140-P0", "W");
        assertEquals(101, w.size());
        assertEquals(0, w.get(0).getProportion());

        // model and open-tank data share the tank's power among its lamps: 100 W over 2 lamps
        config.setDeviceCount(2, tank(100));
        FramMode green = config.getModelData("WRG-140-P0", Constants.ModelType.INSTANCE.getGREEN());
        assertEquals(3, green.getDatas().size());
        FramContent day = green.getDatas().get(1);
        assertEquals("10:00:00", day.getStartTime());
        assertEquals("16:00:00", day.getEndTime());
        // Duration is in minutes: 10:00 to 16:00 is 6 h × 60 = 360.
        assertEquals(360, day.getDuration());
        assertEquals(56.0, day.getConfig().getPower(), 0); // 50 W a lamp, nearest green setting
        assertEquals(14.0, green.getDatas().get(0).getConfig().getPower(), 0); // 15 W a lamp
        // Eight weekly entries, with week labels held as strings ("8" for the last).
        List<FramContent> weeks = config.getOpenData("WRG-140-P0");
        assertEquals(8, weeks.size());
        assertEquals("8", weeks.get(7).getWeek());
        assertEquals("11", weeks.get(0).getConfig().getNumber()); // 15 W a lamp, white spectrum
        assertEquals("14", weeks.get(7).getConfig().getNumber()); // 50 W a lamp
    }

    @Test
    public void n3LampReadsItsOwnFilesAndUnknownNamesFallBack() {
        // N3 is found the same way and gets its own screen and its own limits, not the WRG ones.
        LampType n3 = config.getLampTypeFromBleName("N3-60-P0A");
        assertEquals("N3-60-P0", n3.getType_ble_name());
        assertEquals(ViewTypeEnum.N3, n3.getViewType());
        assertEquals(60.0, config.getLampMaxPower("N3-60-P0"), 0);
        assertEquals(60.0, config.getMaxPowerConfig("N3-60-P0").getPower(), 0);
        assertEquals(10, config.getCustomBean("N3-60-P0", Constants.ColorModel.INSTANCE.getRED()).size());
        assertEquals(11, config.getCustomCustomData("N3-60-P0", "F").size());
        // One lamp in a 60 W tank keeps the whole 60 W, so week 8 reaches the type's 60 W maximum.
        config.setDeviceCount(1, tank(60));
        assertEquals(3, config.getModelData("N3-60-P0", Constants.ModelType.INSTANCE.getHYBRID()).getDatas().size());
        List<FramContent> weeks = config.getOpenData("N3-60-P0");
        assertEquals(8, weeks.size());
        assertEquals(60.0, weeks.get(7).getConfig().getPower(), 0);

        // a name that holds no known type: the WRG-140-P0 fallback, and the scan filter refuses it
        assertEquals("WRG-140-P0", config.getLampTypeFromBleName("XYZ-1").getType_ble_name());
        assertEquals("WRG-140-P0", config.getLampType("XYZ-1").getType_ble_name());
        assertFalse(config.hasLampType("XYZ-1"));
        // An unknown bar key gives an empty list rather than null.
        assertEquals(new ArrayList<Link>(), config.getCustomCustomData("N3-60-P0", "X"));

        // the screen a type gets: the first ViewTypeEnum whose device name it holds
        assertEquals(2, config.getList().size());
        // setBleName returns the LampType, so the screen can be read in one chain. AT3PRO-65-T0
        // gets AT3, while AT1PRO and LB names both get AT.
        assertEquals(ViewTypeEnum.AT3, new LampType().setBleName("AT3PRO-65-T0").getViewType());
        assertEquals(ViewTypeEnum.AT, new LampType().setBleName("AT1PRO-100-T0").getViewType());
        assertEquals(ViewTypeEnum.AT, new LampType().setBleName("LB-116Z-NT1-Z0").getViewType());
        assertEquals(ViewTypeEnum.RGB, new LampType().setBleName("RGB-50-P0").getViewType());
        // WRG65-P0, with no dash after the letters, still gets WRGB.
        assertEquals(ViewTypeEnum.WRGB, new LampType().setBleName("WRG65-P0").getViewType());
    }

    @Test
    public void withoutItsConfigFileTheBuiltInTypesAreFoundByName() throws Exception {
        // an application whose assets hold no 0_config.json
        MyApplication app = MyApplication.Companion.getMInstance();
        // A fresh application whose base context wraps the real one but answers getAssets with the
        // system's assets, which lack 0_config.json.
        MyApplication bare = new MyApplication();
        // attachBaseContext is protected, so reflection is the way to give the bare application a
        // base context outside the framework.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(bare, new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        // Until finally restores it, MyApplication's instance is the bare application.
        MyApplication.Companion.setMInstance(bare);
        try {
            // A new instance is made through the private constructor, so it is built while the
            // bare application is installed rather than being the companion's instance.
            Constructor<ConfigManager> create = ConfigManager.class.getDeclaredConstructor();
            create.setAccessible(true);
            ConfigManager defaults = create.newInstance();
            assertEquals("WRG-140-P0", defaults.getLampType("XYZ-1").getType_ble_name());
            // Without the config file, names still resolve to built-in types: AT3PRO-65-Z0 and
            // WRG65-P0A each give a 65 W type.
            assertEquals(65.0, defaults.getLampType("AT3PRO-65-Z0").getMaxPower(), 0);
            assertEquals(65.0, defaults.getLampTypeFromBleName("WRG65-P0A").getMaxPower(), 0);
        } finally {
            MyApplication.Companion.setMInstance(app);
        }
    }

    /**
     * A tank with only its power set, the one value these tests need setDeviceCount to see.
     */
    private static AquariumBean tank(double power) {
        AquariumBean tank = new AquariumBean();
        tank.setPower(power);
        return tank;
    }
}
