/*
 * Sets pin looks for the cosmic alley. Each colour in the location's "pinColors" list gets its own
 * lighting config. Each of the ten active pins gets a gilded program and texture, plus a normal
 * program whose config is picked through a shuffled colour order. For every lane to the left and
 * right except lane 0, ten atlas pins are placed and tinted. They go in one group with a
 * fixed-lighting program, and the group is added to the alley's reflected group. setupPins and
 * makeRandomColorOrder use cosmicLightingConfigs, so configurePinModels must run first.
 */
package com.welronix.pbachallenge.object.pinmanagers;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.game.Pins;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.CosmicPinFixedLightingConfig;
import com.welronix.pbachallenge.object.programconfig.CosmicPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.gl.CubeMap;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Program;
import com.welronix.ui.objects.AtlasModel;
import com.welronix.ui.objects.AtlasObjectGroup;
import com.welronix.util.Point3D;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.RGBAColor;
import com.welronix.util.Random;

import java.util.List;

public class Cosmic extends PinManager {
	/**
	 * This is the x distance between neighbouring lanes, converted from inches to metres.
	 */
	private static final float LANE_SPACING = Units.inchToM(65.56f);
	/**
	 * The array is indexed by colour number and holds one entry per listed colour. Entries stay
	 * null when GLBridge.OPEN_GL_20 is false, but the length still sets the colour count that
	 * makeRandomColorOrder divides by.
	 */
	private CosmicPinLightingConfig[] cosmicLightingConfigs;
	
	public Cosmic(AlleyView alley) {
		super(alley);
	}

	@Override
	public void configurePinModels(List<PinModel> pins, Location location) {
		Program cosmicPinProgram = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.COSMIC_PIN_LIGHTING);
		List<?> colorObjs = location.getInfo().getList("pinColors");
		int lanesOnLeft = location.getInfo().getInt("lanesOnLeft");
		int lanesOnRight = location.getInfo().getInt("lanesOnRight");
		// An empty pinColors list makes this array zero length, and makeRandomColorOrder then
		// throws ArithmeticException from the division.
		cosmicLightingConfigs = new CosmicPinLightingConfig[colorObjs.size()];
		RGBAColor[] colors = new RGBAColor[cosmicLightingConfigs.length];
		for (int i = 0; i < cosmicLightingConfigs.length; i++) {
			RGBAColor pinColor = PropertyListFetcher.convertToColor(colorObjs.get(i), 1.0f, 1.0f, 1.0f, 1.0f);
			colors[i] = pinColor;
			if (GLBridge.OPEN_GL_20) {
				CosmicPinLightingConfig config = cosmicLightingConfigs[i] = (CosmicPinLightingConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.COSMIC_PIN_LIGHTING);
				config.setDiffuseColor(pinColor);
				// Ambient is the pin colour scaled to 35% with alpha 1. For example, (1.0, 0.6,
				// 0.2) gives (0.35, 0.21, 0.07).
				config.setAmbientColor(new RGBAColor(pinColor.r * 0.35f, pinColor.g * 0.35f, pinColor.b * 0.35f, 1.0f));
			}
		}
		
		int[] colorOrder = makeRandomColorOrder();

		Program gildedPinProgram = createGildedPinProgram();
		GildedPinLightingConfig gildedPinLightingConfig = createGildedPinLightingConfig();
		CubeMap gildedPinTexture = createGildedPinTexture(location);
		int pinIndex;
		// This reads pins 0 to 9, so the list must hold at least ten models.
		for (pinIndex = 0; pinIndex < 10; pinIndex++) {
			PinModel pin = pins.get(pinIndex);
			pin.setGildedProgram(gildedPinProgram, gildedPinLightingConfig);
			pin.setGildedTexture(gildedPinTexture);
			pin.setNormalProgram(cosmicPinProgram, cosmicLightingConfigs[colorOrder[pinIndex]]);
			pin.setNormalTexture(null);
		}
		
		AtlasObjectGroup otherPinsGroup = new AtlasObjectGroup((TextureAtlas) null, 817);
		// Lane 0 is skipped. For example, lanesOnLeft 2 and lanesOnRight 1 give lanes -2, -1 and
		// 1, each with its own shuffled order.
		for (int lane = -lanesOnLeft; lane <= lanesOnRight; lane++) {
			if (lane != 0) {
				colorOrder = makeRandomColorOrder();
				for (pinIndex = 0; pinIndex < 10; pinIndex++) {
					// The group is passed to each constructor, and the model reference is not kept
					// after this iteration.
					AtlasModel pin = new AtlasModel("pin.cmdl", otherPinsGroup, null);
					Point3D pinLocation = Pins.getPinCenter(pinIndex);
					// Each pin sits at its rack position, moved sideways by lane times
					// LANE_SPACING.
					pin.setPosition(lane * LANE_SPACING + pinLocation.x, pinLocation.y, pinLocation.z);
					// These pins are tinted from colors rather than from configs, so they still
					// get a colour when no configs were created.
					pin.setColor(colors[colorOrder[pinIndex]]);
				}
			}
		}
		
		Program fixedCosmicPinProgram = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.COSMIC_PIN_FIXED_LIGHTING);
		otherPinsGroup.setCustomProgram(fixedCosmicPinProgram);
		CosmicPinFixedLightingConfig fixedPinConfig = (CosmicPinFixedLightingConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.COSMIC_PIN_FIXED_LIGHTING);
		otherPinsGroup.setCustomProgramConfig(fixedPinConfig);
		alley.getReflectedGroup().addObject3D(otherPinsGroup);
	}

	/**
	 * Fills ten slots as evenly as it can across the colours, then shuffles them. With 4 colours,
	 * least is 2 and extra is 2, so the counts are 3, 3, 2, 2. With more than 10 colours, least is
	 * 0 and each of the first ten colours gets one pin.
	 */
	private int[] makeRandomColorOrder() {
		int[] colorOrder = new int[10];
		// For 3 colours: 3 pins each with 1 left over; the loop then assigns counts 4, 3, 3.
		int leastColorsPerPin = colorOrder.length / cosmicLightingConfigs.length;
		int colorsWithExtraPin = colorOrder.length % cosmicLightingConfigs.length;
		int i;
		int color = 0;
		int remainingThisColor = colorsWithExtraPin > 0 ? leastColorsPerPin + 1 : leastColorsPerPin;
		for (i = 0; i < colorOrder.length; i++) {
			colorOrder[i] = color;
			// When a colour's count runs out, the loop moves to the next colour. Colours below
			// colorsWithExtraPin get one more pin than the rest.
			if (--remainingThisColor == 0) {
				color++;
				remainingThisColor = leastColorsPerPin;
				if (color < colorsWithExtraPin)
					remainingThisColor++;
			}
		}
		// Each slot is swapped with one picked by nextInt(i, length). This changes the order only,
		// not how many pins each colour has.
		for (i = 0; i < colorOrder.length; i++) {
			int swapIndex = Random.sharedRandom.nextInt(i, colorOrder.length);
			int swap = colorOrder[swapIndex];
			colorOrder[swapIndex] = colorOrder[i];
			colorOrder[i] = swap;
		}
		return colorOrder;
	}

	@Override
	public void setupPins() {
		// Gives the ten active pins a new shuffled set of colour configs. This needs
		// configurePinModels to have filled cosmicLightingConfigs first.
		int[] order = makeRandomColorOrder();
		for (int i = 0; i < 10; i++) {
			alley.getPin(i).setCustomProgramConfig(cosmicLightingConfigs[order[i]]);
		}
	}
}
