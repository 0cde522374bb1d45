/*
 * Supplies GL shader programs and matching per-program configuration objects, keyed by
 * ShaderProgramType. Callers reach the shared instance through getInstance, then call getProgram,
 * which compiles a type's program on first request through createProgram and caches it in an array
 * indexed by the enum ordinal. Later requests for that type return the same cached Program.
 * createConfigForProgram is independent of the cache and builds a new config object on every call,
 * so each caller gets its own settings for the type's program.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveLightingConfig;
import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveWaterReflectionConfig;
import com.welronix.pbachallenge.object.programconfig.CosmicPinFixedLightingConfig;
import com.welronix.pbachallenge.object.programconfig.CosmicPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.Lane51BeamConfig;
import com.welronix.pbachallenge.object.programconfig.Lane51PinConfig;
import com.welronix.pbachallenge.object.programconfig.PowerArrowConfig;
import com.welronix.pbachallenge.object.programconfig.ProgramConfig;
import com.welronix.pbachallenge.object.programconfig.ReflectiveFloorConfig;
import com.welronix.pbachallenge.object.programconfig.SpacePinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardBumpMapLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardBumpSpecMapLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardSpecMapLightingConfig;
import com.welronix.pbachallenge.object.programconfig.TransparentCutoutConfig;
import com.welronix.pbachallenge.object.programconfig.TropicalWaterConfig;
import com.welronix.system.crashreport.Asserts;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Shader;

public class ShaderManager {

	/**
	 * Ordinals index the programs array, whose length comes from values(), so adding a constant
	 * grows the cache automatically. A new constant also needs a case in both switches below, or
	 * createProgram yields null and createConfigForProgram reaches its assert branch.
	 */
	public enum ShaderProgramType {
		STANDARD_LIGHTING, GILDED_PIN_LIGHTING, COSMIC_PIN_LIGHTING, COSMIC_PIN_FIXED_LIGHTING,
		STANDARD_BUMP_MAP_LIGHTING, SPACE_PIN_LIGHTING, POWER_ARROW, STANDARD_SPEC_MAP_LIGHTING,
		STANDARD_BUMP_SPEC_MAP_LIGHTING, BLACKBEARDS_COVE_WATER_LIGHTING, BLACKBEARDS_COVE_CAUSTIC_REFLECTION,
		REFLECTIVE_FLOOR, LANE_51_BEAM, LANE_51_PIN, TRANSPARENT_CUTOUT, TROPICAL_WATER
	}

	/**
	 * Built eagerly during class initialisation, so getInstance never returns null and needs no
	 * locking of its own.
	 */
	private static ShaderManager instance = new ShaderManager();
	
	public static ShaderManager getInstance() {
		return instance;
	}
	
	// Lazily created programs, indexed by ShaderProgramType ordinal
	private Program[] programs = new Program[ShaderProgramType.values().length];
	
	/**
	 * The whole check-and-create runs under the instance lock, so two threads asking for the same
	 * type cannot both compile it, and one thread's compile blocks requests for every other type
	 * until it finishes. If createProgram returns null, the slot stays empty and the next call
	 * tries again.
	 */
	public Program getProgram(ShaderProgramType type) {
		synchronized (this) {
			if (programs[type.ordinal()] == null) {
				programs[type.ordinal()] = createProgram(type);
			}
			return programs[type.ordinal()];
		}
	}
	
	/**
	 * Each case loads a vertex and a fragment Shader from a source name plus preprocessor lines,
	 * then links them into a Program with two name lists: vertex inputs (cs_Vertex and friends)
	 * and per-draw values. Several cases reuse pixel_light sources and differ only in defines and
	 * names. For example, the bump-map case adds "#define BUMPMAP" and appends pba_Tangent and
	 * pba_Bitangent to the input list.
	 */
	private Program createProgram(ShaderProgramType type) {
		// Stays null only if no case matches.
		Program wip_program = null;

		switch (type) {
			case STANDARD_LIGHTING:
			{
				// An empty array passes no preprocessor lines, giving the base variant of the
				// shared pixel_light sources.
				Shader vs = new Shader("pixel_light.vs", new String[0]);
				Shader fs = new Shader("pixel_light.fs", new String[0]);
				
				wip_program = new Program(vs, fs,
						new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix",
										"cs_NormalMatrix", "pba_KeyLightPosition",
										"pba_KeyShininess", "pba_RimLightPosition",
										"pba_diffuseColor", "pba_ambientColor",
										"pba_specularColor", "texture" });
			}
				break;
				
			case GILDED_PIN_LIGHTING:
			{
				// This variant takes no texture coordinates and has no texture sampler name. It
				// adds pba_recenter and pba_UndoCameraRotation to the usual lighting names.
				Shader vs = new Shader("goldpin.vs", new String[0]);
				Shader fs = new Shader("goldpin.fs", new String[0]);
				
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_Normal" },
						new String[] { "cs_ModelViewProjectionMatrix",
										"cs_ModelViewMatrix", "cs_NormalMatrix",
										"pba_KeyLightPosition", "pba_KeyShininess",
										"pba_RimLightPosition", "pba_diffuseColor",
										"pba_ambientColor", "pba_specularColor",
										"pba_recenter", "pba_UndoCameraRotation" });
			}
				break;
			
			case COSMIC_PIN_LIGHTING:
			{
				Shader vs = new Shader("cosmic_pin.vs", new String[0]);
				Shader fs = new Shader("cosmic_pin.fs", new String[0]);
				// A reduced lighting set: no model-view matrix, shininess or specular colour.
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_Normal" },
						new String[] { "cs_ModelViewProjectionMatrix", "cs_NormalMatrix",
										"pba_KeyLightPosition", "pba_RimLightPosition",
										"pba_diffuseColor", "pba_ambientColor" });
			}
				break;
		
			case COSMIC_PIN_FIXED_LIGHTING:
			{
				Shader vs = new Shader("cosmic_pin_fixed.vs", new String[0]);
				Shader fs = new Shader("cosmic_pin_fixed.fs", new String[0]);
				// Per-vertex cs_Color is passed as an input, and the diffuse and ambient colour
				// names of the plain cosmic pin are absent.
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_Normal", "cs_Color" },
						new String[] { "cs_ModelViewProjectionMatrix", "cs_NormalMatrix",
										"pba_KeyLightPosition", "pba_RimLightPosition" });
			}
				break;
				
			case STANDARD_BUMP_MAP_LIGHTING:
			{
				// The same define goes to both stages so the vertex and fragment sources compile
				// matching variants. The extra tangent inputs and the bump texture and height
				// names belong to this variant.
				Shader vs = new Shader("pixel_light.vs", new String[] { "#define BUMPMAP" });
				Shader fs = new Shader("pixel_light.fs", new String[] { "#define BUMPMAP" });
				
				wip_program = new Program(vs, fs,
						new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0",
										"pba_Tangent", "pba_Bitangent" },
						new String[] { "cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix",
										"cs_NormalMatrix", "pba_KeyLightPosition",
										"pba_KeyShininess", "pba_RimLightPosition",
										"pba_diffuseColor", "pba_ambientColor",
										"pba_specularColor", "texture",
										"pba_BumpTexture", "pba_BumpHeight" });
			}
				break;
				
			case SPACE_PIN_LIGHTING:
			{
				Shader vs = new Shader("pixel_light.vs", new String[0]);
				// Pairs the shared pixel_light vertex source with its own fragment source. Two
				// names are appended to the standard list: pba_dissolveAmount and pba_time.
				Shader fs = new Shader("space_pin.fs", new String[0]);
				wip_program = new Program(vs, fs,
						new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix",
										"cs_NormalMatrix", "pba_KeyLightPosition",
										"pba_KeyShininess", "pba_RimLightPosition",
										"pba_diffuseColor", "pba_ambientColor",
										"pba_specularColor", "texture",
										"pba_dissolveAmount", "pba_time" });
			}
				break;
				
			case POWER_ARROW:
			{
				Shader vs = new Shader("arrow_top.vs", new String[0]);
				Shader fs = new Shader("arrow_top.fs", new String[0]);
				// Only the projection matrix and pba_PowerCutoffPoint are named; there is no
				// normal input or lighting data.
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix", "pba_PowerCutoffPoint" });
			}
				break;

			case STANDARD_SPEC_MAP_LIGHTING:
			{
				// The spec-map variant keeps the standard inputs and appends only pba_SpecTexture.
				Shader vs = new Shader("pixel_light.vs", new String[] { "#define SPECMAP" });
				Shader fs = new Shader("pixel_light.fs", new String[] { "#define SPECMAP" });
				
				wip_program = new Program(vs, fs,
						new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix",
										"cs_NormalMatrix", "pba_KeyLightPosition",
										"pba_KeyShininess", "pba_RimLightPosition",
										"pba_diffuseColor", "pba_ambientColor",
										"pba_specularColor", "texture",
										"pba_SpecTexture" });
			}
				break;
				
			case STANDARD_BUMP_SPEC_MAP_LIGHTING:
			{
				// Both defines combine the bump and spec variants, so the inputs match the bump
				// case and the per-draw names are the bump list plus pba_SpecTexture.
				Shader vs = new Shader("pixel_light.vs", new String[] { "#define BUMPMAP", "#define SPECMAP" });
				Shader fs = new Shader("pixel_light.fs", new String[] { "#define BUMPMAP", "#define SPECMAP" });
				
				wip_program = new Program(vs, fs,
						new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0",
										"pba_Tangent", "pba_Bitangent" },
						new String[] { "cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix",
										"cs_NormalMatrix", "pba_KeyLightPosition",
										"pba_KeyShininess", "pba_RimLightPosition",
										"pba_diffuseColor", "pba_ambientColor",
										"pba_specularColor", "texture",
										"pba_BumpTexture", "pba_BumpHeight",
										"pba_SpecTexture" });
			}
				break;
				
			case BLACKBEARDS_COVE_WATER_LIGHTING:
			{
				Shader vs = new Shader("water.vs", new String[0]);
				Shader fs = new Shader("water.fs", new String[0]);
				// Beyond the standard lighting names, this adds scrolling bump data
				// (pba_BumpScrollTime) and a separate rim specular term. It has no plain texture
				// sampler name.
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix",
										"cs_NormalMatrix", "pba_KeyLightPosition",
										"pba_KeyShininess", "pba_RimLightPosition",
										"pba_diffuseColor", "pba_ambientColor",
										"pba_specularColor", "pba_BumpTexture",
										"pba_BumpHeight", "pba_BumpScrollTime", "pba_RimShininess",
										"pba_RimSpecularColor" });
			}
				break;
				
			case BLACKBEARDS_COVE_CAUSTIC_REFLECTION:
			{
				Shader vs = new Shader("water_reflection.vs", new String[0]);
				Shader fs = new Shader("water_reflection.fs", new String[0]);
				// Same name lists as TROPICAL_WATER, but built from different source files: two
				// textures blended by pba_TextureCombineAmount.
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix",
										"pba_NextTexture", "pba_TextureCombineAmount" });
			}
				break;
				
			case REFLECTIVE_FLOOR:
			{
				Shader vs = new Shader("reflective_floor.vs", new String[0]);
				Shader fs = new Shader("reflective_floor.fs", new String[0]);
				// Names a reflection texture, a normal map with bump height, and pba_FloorOpacity,
				// with no lighting data.
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix", "pba_ReflectionTexture",
									   "pba_NormalMap", "pba_BumpHeight", "pba_FloorOpacity" });
			}
				break;
				
			case LANE_51_BEAM:
			{
				Shader vs = new Shader("lane51_beam.vs", new String[0]);
				Shader fs = new Shader("lane51_beam.fs", new String[0]);
				// pba_Time is the only value besides the projection matrix.
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix", "pba_Time" });
			}
				break;
				
			case LANE_51_PIN:
			{
				Shader vs = new Shader("lane51_pin.vs", new String[0]);
				Shader fs = new Shader("lane51_pin.fs", new String[0]);
				// The standard lighting set, with the plain texture sampler replaced by
				// pba_NoiseTexture and a pba_Time value added.
				wip_program = new Program(vs, fs,
						new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix",
									   "cs_NormalMatrix", "pba_KeyLightPosition",
									   "pba_KeyShininess", "pba_RimLightPosition",
									   "pba_diffuseColor", "pba_ambientColor",
									   "pba_specularColor", "pba_NoiseTexture",
									   "pba_Time" });
			}
				break;

			case TRANSPARENT_CUTOUT:
			{
				Shader vs = new Shader("transparent_cutout.vs", new String[0]);
				Shader fs = new Shader("transparent_cutout.fs", new String[0]);
				// Only the projection matrix is named, so any texture sampling relies on the
				// shader's own defaults.
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix" });
			}
				break;
				
			case TROPICAL_WATER:
			{
				Shader vs = new Shader("tropical_water.vs", new String[0]);
				Shader fs = new Shader("tropical_water.fs", new String[0]);
				wip_program = new Program(vs, fs, new String[] { "cs_Vertex", "cs_MultiTexCoord0" },
						new String[] { "cs_ModelViewProjectionMatrix",
										"pba_NextTexture", "pba_TextureCombineAmount" });
			}
				break;
				
			// Every current enum constant has its own case, so this branch is reached only by a
			// constant added without one, and it leaves the result null.
			default:
				break;
		}
		
		return wip_program;
	}
	
	/**
	 * Returns a new config on every call, with one config class per enum constant. Nothing here
	 * links the config to the cached Program; callers pair them by passing the same type to both
	 * methods.
	 */
	public ProgramConfig createConfigForProgram(ShaderProgramType type) {
		ProgramConfig config = null;
		
		switch (type) {
			case STANDARD_LIGHTING:
				config = new StandardLightingConfig();
				break;
				
			case GILDED_PIN_LIGHTING:
				config = new GildedPinLightingConfig();
				break;
				
			case COSMIC_PIN_LIGHTING:
				config = new CosmicPinLightingConfig();
				break;
				
			case COSMIC_PIN_FIXED_LIGHTING:
				config = new CosmicPinFixedLightingConfig();
				break;
				
			case STANDARD_BUMP_MAP_LIGHTING:
				config = new StandardBumpMapLightingConfig();
				break;
				
			case SPACE_PIN_LIGHTING:
				config = new SpacePinLightingConfig();
				break;
				
			case POWER_ARROW:
				config = new PowerArrowConfig();
				break;
				
			case STANDARD_SPEC_MAP_LIGHTING:
				config = new StandardSpecMapLightingConfig();
				break;
				
			case STANDARD_BUMP_SPEC_MAP_LIGHTING:
				config = new StandardBumpSpecMapLightingConfig();
				break;
				
			// The water-lighting type maps to BlackbeardsCoveLightingConfig, while the
			// caustic-reflection type below maps to BlackbeardsCoveWaterReflectionConfig.
			case BLACKBEARDS_COVE_WATER_LIGHTING:
				config = new BlackbeardsCoveLightingConfig();
				break;
				
			case BLACKBEARDS_COVE_CAUSTIC_REFLECTION:
				config = new BlackbeardsCoveWaterReflectionConfig();
				break;
				
			case REFLECTIVE_FLOOR:
				config = new ReflectiveFloorConfig();
				break;
				
			case LANE_51_BEAM:
				config = new Lane51BeamConfig();
				break;
				
			case LANE_51_PIN:
				config = new Lane51PinConfig();
				break;

			case TRANSPARENT_CUTOUT:
				config = new TransparentCutoutConfig();
				break;
				
			case TROPICAL_WATER:
				config = new TropicalWaterConfig();
				break;
				
			default:
				// Calls Asserts.CSAssert with false for an unhandled type. If that call returns,
				// the method yields null.
				Asserts.CSAssert(false);
				break;
		}
		
		return config;
	}
}
