/*
 * Pin manager that creates ten Lane51PinModel instances. After the base configuration, it sets
 * each pin's materializing config to the diffuse, ambient and specular colours read for the
 * location. setupPins calls rematerialize on each of the alley's ten pins and casts them to
 * Lane51PinModel, so those pins must come from createPinModels.
 */
package com.welronix.pbachallenge.object.pinmanagers;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.object.Lane51PinModel;
import com.welronix.pbachallenge.object.PinModel;
import com.welronix.pbachallenge.object.programconfig.Lane51PinConfig;
import com.welronix.pbachallenge.views.AlleyView;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.List;

public class Lane51 extends PinManager {

	public Lane51(AlleyView alley) {
		super(alley);
	}
	
	@Override
	public List<PinModel> createPinModels(String pinModelName, Location location) {
		ArrayList<PinModel> pins = new ArrayList<PinModel>(10);
		for (int i = 0; i < 10; i++) {
			pins.add(new Lane51PinModel(alley, pinModelName));
		}
		return pins;
	}
	
	@Override
	public void configurePinModels(List<PinModel> pins, Location location) {
		super.configurePinModels(pins, location);
		RGBAColor diffuseColor = getDiffuseColor(location);
		RGBAColor ambientColor = getAmbientColor(location);
		RGBAColor specColor = getSpecularColor(location);
		for (PinModel pin : pins) {
			// The cast holds only for pins made by createPinModels. Any other PinModel type throws
			// ClassCastException here.
			Lane51PinConfig pinConfig = ((Lane51PinModel) pin).getMaterializingConfig();
			pinConfig.setDiffuseColor(diffuseColor);
			pinConfig.setAmbientColor(ambientColor);
			pinConfig.setSpecularColor(specColor);
		}
	}

	@Override
	public void setupPins() {
		for (int i = 0; i < 10; i++) {
			// This assumes the alley holds the ten pins made by createPinModels, in positions 0 to
			// 9.
			Lane51PinModel pin = (Lane51PinModel) alley.getPin(i);
			pin.rematerialize();
		}
	}
}
