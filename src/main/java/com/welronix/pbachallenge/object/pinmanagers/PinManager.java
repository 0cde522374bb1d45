/*
 * Holds the default pin setup for an alley. The view calls createPinModels to build ten PinModel
 * objects, then configurePinModels to give every pin its programs and textures. Each pin has a
 * normal program and a gilded program. The gilded look uses a cube map rendered from a copy of the
 * alley geometry. The four per-pin methods at the end do nothing here; subclasses such as Space
 * override them to react to pins being swapped, reset, knocked over or set up.
 */
package com.welronix.pbachallenge.object.pinmanagers;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.ShaderManager;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardLightingConfig;
import com.welronix.pbachallenge.physics.Pin;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.pbachallenge.util.Units;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.ui.Object3D;
import com.welronix.ui.gl.CubeMap;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.objects.Model;
import com.welronix.util.Dictionary;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.List;

/**
 * Pins are always handled as a fixed group of ten, and index i in every list means the same pin.
 */
public class PinManager {

	/**
	 * The view the pins belong to; subclasses use it to add and remove the actions that animate
	 * pins.
	 */
	public final AlleyView alley;

	public PinManager(AlleyView alley) {
		this.alley = alley;
	}
	
	/**
	 * Builds ten separate PinModel instances from the same model name. The location argument is
	 * not read here.
	 */
	public List<PinModel> createPinModels(String pinString, Location location) {
		ArrayList<PinModel> answer = new ArrayList<PinModel>(10);
		for(int i = 0; i < 10; i++) {
			answer.add(new PinModel(alley, pinString));
		}
		return answer;
	}
	
	/**
	 * Reads the color from the location's info under "pinDiffuseColor", falling back to mid grey
	 * (0.65, 0.65, 0.65, 1). The ambient and specular getters below work the same way with their
	 * own keys and defaults.
	 */
	protected RGBAColor getDiffuseColor(Location location)
	{
		return location.getInfo().getColor("pinDiffuseColor", 0.65f, 0.65f, 0.65f, 1f);
	}
	
	protected RGBAColor getAmbientColor(Location location)
	{
		return location.getInfo().getColor("pinAmbientColor", 0.35f, 0.35f, 0.35f, 1f);
	}
	
	protected RGBAColor getSpecularColor(Location location)
	{
		return location.getInfo().getColor("pinSpecularColor", 1f, 1f, 1f, 1f);
	}
	
	/**
	 * Needs pins to hold at least ten entries, because the loop reads indices 0 to 9 without
	 * checking the size.
	 */
	public void configurePinModels(List<PinModel> pins, Location location) {
		// A single StandardLightingConfig is created and shared by all ten pins, so a later change
		// to it affects every pin at once.
		StandardLightingConfig pinLightingConfig = (StandardLightingConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.STANDARD_LIGHTING);
		
		pinLightingConfig.setShininess(128);
		pinLightingConfig.setDiffuseColor(getDiffuseColor(location));
		pinLightingConfig.setAmbientColor(getAmbientColor(location));
		pinLightingConfig.setSpecularColor(getSpecularColor(location));

		// The gilded program, config and cube map are each created once and shared by every pin.
		Program gildedPinProgram = createGildedPinProgram();
		GildedPinLightingConfig gildedPinLightingConfig = createGildedPinLightingConfig();
		CubeMap gildedPinTexture = createGildedPinTexture(location);
		Program specLightingProgram = ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.STANDARD_LIGHTING);

		Texture2D alleyTexture = location.getAlleyTexture();
		for (int i = 0; i < 10; i++) {
		    PinModel model = pins.get(i);
			model.setGildedProgram(gildedPinProgram, gildedPinLightingConfig);
			model.setGildedTexture(gildedPinTexture);
			model.setNormalProgram(specLightingProgram, pinLightingConfig);
			model.setNormalTexture(alleyTexture);
		}
	}

	protected Program createGildedPinProgram() {
		return ShaderManager.getInstance().getProgram(ShaderManager.ShaderProgramType.GILDED_PIN_LIGHTING);
	}

	protected GildedPinLightingConfig createGildedPinLightingConfig() {
		return (GildedPinLightingConfig) ShaderManager.getInstance().createConfigForProgram(ShaderManager.ShaderProgramType.GILDED_PIN_LIGHTING);
	}

    /**
     * Builds a throwaway Object3D from the location's model names and renders it into a 128-size
     * cube map, which gilded pins use as their texture. The main model is always added.
     */
    protected CubeMap createGildedPinTexture(Location location) {
        Dictionary alleyInfo = location.getInfo();
        Object3D alleyForGilding = new Object3D();
        Model mainModel = new Model(alleyInfo.getString("mainModel"));
        Texture2D alleyTexture = TextureManager.getTexture(alleyInfo.getString("texture"));
        mainModel.setTexture(alleyTexture);
        alleyForGilding.addObject3D(mainModel);

        String lanesName = alleyInfo.getString("lanes");
        String floorName = alleyInfo.getString("floor");
        String guttersName = alleyInfo.getString("gutters");
        Texture2D laneTexture = location.getLaneTexture();
        
        // Floor, lanes and gutters are optional and are added only when the location names them.
        // Floor and lanes take the lane texture, while gutters reuse the alley texture.
        if (floorName != null) {
            Model floor = new Model(floorName);
            floor.setTexture(laneTexture);
            alleyForGilding.addObject3D(floor);
        }
        if (lanesName != null) {
            Model lanes = new Model(lanesName);
            lanes.setTexture(laneTexture);
            alleyForGilding.addObject3D(lanes);
        }
        if (guttersName != null) {
            Model newGutters = new Model(guttersName);
            newGutters.setTexture(alleyTexture);
            alleyForGilding.addObject3D(newGutters);
        }

        // Lowers the copy by half a pin height and moves it back by feetToM(60 + 0.75·√3), which
        // is about 61.3 feet. This places the capture point relative to the alley.
        alleyForGilding.setPosition(0, Pin.PIN_HEIGHT * -0.5f, Units.feetToM(60.0f + 0.75f * (float) Math.sqrt(3.0)));

        return CubeMap.createFromObject(alleyForGilding, 128);
    }

	/**
	 * Does nothing in this class; subclasses that keep per-pin state override it. The three
	 * methods below do the same.
	 */
	public void swapPin(int pin1, int pin2) {
		
	}

	public void resetPin(int pin) {

	}
	
	public void pinKnockedOver(int pin) {
		
	}

	public void setupPins() {

	}
}
