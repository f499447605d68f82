/*
 * Holds the text of property names and of a few property values as public, non-final string
 * fields. Fields ending in Key carry names, fields ending in Value carry value strings, and the
 * regionNName fields carry region names. The two folder names are static, so one assignment
 * changes them for every user. All other fields belong to an instance, so each MapKeys object
 * starts with the same text but can be changed on its own.
 */
package net.brateto.tiled;

public final class MapKeys
{
	/**
	 * These two are read through the class, not an instance, and a change to either is seen
	 * everywhere at once.
	 */
	public static String tlsImageFolder = "tlsimg";
	public static String packedFolder = "packed";
	/**
	 * region1Name through region64Name follow one pattern: r, then the number, then p. So
	 * region12Name holds "r12p", and the number in the field name and in the text always agree.
	 */
	public String region1Name = "r1p";
	public String region2Name = "r2p";
	public String region3Name = "r3p";
	public String region4Name = "r4p";
	public String region5Name = "r5p";
	public String region6Name = "r6p";
	public String region7Name = "r7p";
	public String region8Name = "r8p";
	public String region9Name = "r9p";
	public String region10Name = "r10p";
	public String region11Name = "r11p";
	public String region12Name = "r12p";
	public String region13Name = "r13p";
	public String region14Name = "r14p";
	public String region15Name = "r15p";
	public String region16Name = "r16p";
	public String region17Name = "r17p";
	public String region18Name = "r18p";
	public String region19Name = "r19p";
	public String region20Name = "r20p";
	public String region21Name = "r21p";
	public String region22Name = "r22p";
	public String region23Name = "r23p";
	public String region24Name = "r24p";
	public String region25Name = "r25p";
	public String region26Name = "r26p";
	public String region27Name = "r27p";
	public String region28Name = "r28p";
	public String region29Name = "r29p";
	public String region30Name = "r30p";
	public String region31Name = "r31p";
	/**
	 * Region 31 alone has three more keys, each made of "r31p" plus a suffix: "-frame", "-frame0"
	 * and "-delay".
	 */
	public String region31FrameName = "r31p-frame";
	public String region31Frame0Name = "r31p-frame0";
	public String region31DelayName = "r31p-delay";
	public String region32Name = "r32p";
	public String region33Name = "r33p";
	public String region34Name = "r34p";
	public String region35Name = "r35p";
	public String region36Name = "r36p";
	public String region37Name = "r37p";
	public String region38Name = "r38p";
	public String region39Name = "r39p";
	public String region40Name = "r40p";
	public String region41Name = "r41p";
	public String region42Name = "r42p";
	public String region43Name = "r43p";
	public String region44Name = "r44p";
	public String region45Name = "r45p";
	public String region46Name = "r46p";
	public String region47Name = "r47p";
	public String region48Name = "r48p";
	public String region49Name = "r49p";
	public String region50Name = "r50p";
	public String region51Name = "r51p";
	public String region52Name = "r52p";
	public String region53Name = "r53p";
	public String region54Name = "r54p";
	public String region55Name = "r55p";
	public String region56Name = "r56p";
	public String region57Name = "r57p";
	public String region58Name = "r58p";
	public String region59Name = "r59p";
	public String region60Name = "r60p";
	public String region61Name = "r61p";
	public String region62Name = "r62p";
	public String region63Name = "r63p";
	public String region64Name = "r64p";
	/**
	 * Java string text is case-sensitive, so the three body values must keep this exact casing;
	 * "DynamicBody" and "dynamicBody" are different strings.
	 */
	public String bodyTypeKey = "bodyType";
	public String dynamicBodyValue = "DynamicBody";
	public String kinematicBodyValue = "KinematicBody";
	public String staticBodyValue = "StaticBody";
	/**
	 * From activeKey to restitutionKey, each string equals its field name without the Key suffix;
	 * for example, frictionKey holds "friction".
	 */
	public String activeKey = "active";
	public String allowSleepKey = "allowSleep";
	public String angularDampingKey = "angularDamping";
	public String angularVelocityKey = "angularVelocity";
	public String awakeKey = "awake";
	public String bulletKey = "bullet";
	public String fixedRotationKey = "fixedRotation";
	public String gravityScaleKey = "gravityScale";
	public String linearDampingKey = "linearDamping";
	/**
	 * Two-part quantities get one key per component, here X and Y. The anchor, axis, target and
	 * gravity keys below use the same split.
	 */
	public String linearVelocityXKey = "linearVelocityX";
	public String linearVelocityYKey = "linearVelocityY";
	public String densityKey = "density";
	public String categoryBitsKey = "categoryBits";
	public String groupIndexKey = "groupIndex";
	public String maskBitsKey = "maskBits";
	public String frictionKey = "friction";
	public String isSensorKey = "isSensor";
	public String restitutionKey = "restitution";
	public String bodyKey = "body";
	public String fixtureKey = "fixture";
	public String jointKey = "joint";
	/**
	 * Ten joint values follow jointTypeKey in alphabetical order, DistanceJoint through
	 * WheelJoint, and each ends in Joint.
	 */
	public String jointTypeKey = "jointType";
	public String distanceJointValue = "DistanceJoint";
	public String frictionJointValue = "FrictionJoint";
	public String gearJointValue = "GearJoint";
	public String mouseJointValue = "MouseJoint";
	public String prismaticJointValue = "PrismaticJoint";
	public String pulleyJointValue = "PulleyJoint";
	public String revoluteJointValue = "RevoluteJoint";
	public String ropeJointValue = "RopeJoint";
	public String weldJointValue = "WeldJoint";
	public String wheelJointValue = "WheelJoint";
	/**
	 * bodyAKey and bodyBKey, like joint1Key and joint2Key further down, tell the two members of a
	 * pair apart by a letter or a digit that is part of the text.
	 */
	public String bodyAKey = "bodyA";
	public String bodyBKey = "bodyB";
	public String collideConnectedKey = "collideConnected";
	public String dampingRatioKey = "dampingRatio";
	public String frequencyHzKey = "frequencyHz";
	public String lengthKey = "length";
	/**
	 * The four local anchor keys combine side A or B with axis X or Y; for example,
	 * localAnchorBYKey holds "localAnchorBY". The groundAnchor keys below repeat this scheme.
	 */
	public String localAnchorAXKey = "localAnchorAX";
	public String localAnchorAYKey = "localAnchorAY";
	public String localAnchorBXKey = "localAnchorBX";
	public String localAnchorBYKey = "localAnchorBY";
	public String maxForceKey = "maxForce";
	public String maxTorqueKey = "maxTorque";
	public String joint1Key = "joint1";
	public String joint2Key = "joint2";
	public String ratioKey = "ratio";
	public String targetXKey = "targetX";
	public String targetYKey = "targetY";
	public String enableLimitKey = "enableLimit";
	public String enableMotorKey = "enableMotor";
	public String localAxisAXKey = "localAxisAX";
	public String localAxisAYKey = "localAxisAY";
	public String lowerTranslationKey = "lowerTranslation";
	public String maxMotorForceKey = "maxMotorForce";
	public String motorSpeedKey = "motorSpeed";
	public String referenceAngleKey = "referenceAngle";
	public String upperTranslationKey = "upperTranslation";
	public String groundAnchorAXKey = "groundAnchorAX";
	public String groundAnchorAYKey = "groundAnchorAY";
	public String groundAnchorBXKey = "groundAnchorBX";
	public String groundAnchorBYKey = "groundAnchorBY";
	public String lengthAKey = "lengthA";
	public String lengthBKey = "lengthB";
	public String lowerAngleKey = "lowerAngle";
	public String maxMotorTorqueKey = "maxMotorTorque";
	public String upperAngleKey = "upperAngle";
	public String maxLengthKey = "maxLength";
	/**
	 * objectKey through drawLayerKey each hold their field name less Key.
	 */
	public String objectKey = "object";
	public String unitScaleKey = "unitScale";
	public String userDataKey = "userData";
	public String gravityXKey = "gravityX";
	public String gravityYKey = "gravityY";
	public String autoClearForcesKey = "autoClearForces";
	public String keepActiveKey = "keepActive";
	public String drawLayerKey = "drawLayer";
	public String alwaysSimulateKey = "alwaySimulate";
	/**
	 * The ctj keys share the With, Name, Type and Time endings that the ctl, ctp and ctb groups
	 * further down also use. ctjMaxNoKey is the only MaxNo key.
	 */
	public String ctjWithKey = "ctjWith";
	public String ctjNameKey = "ctjName";
	public String ctjTypeKey = "ctjType";
	public String ctjMaxNoKey = "ctjMaxNo";
	public String ctjTimeKey = "ctjTime";
	public String box2DLightKey = "box2DLight";
	public String useBox2DLightKey = "useBox2DLight";
	public String gammaCorrectionKey = "gammaCorrection";
	public String useDiffuseLightKey = "useDiffuseLight";
	public String ambientLightRKey = "ambientLightR";
	public String ambientLightGKey = "ambientLightG";
	public String ambientLightGAltKey = "ambientLightG";
	public String ambientLightAKey = "ambientLightA";
	public String blurNumKey = "blurNum";
	public String cullingKey = "culling";
	public String shadowsKey = "shadows";
	public String blurKey = "blur";
	/**
	 * There are three light values: ConeLight, PointLight and DirectionalLight. coneLightValue
	 * sits before lightTypeKey, while the other two follow colorAlphaKey, so search the whole
	 * class before adding another.
	 */
	public String coneLightValue = "ConeLight";
	public String lightTypeKey = "lightType";
	public String numRaysKey = "numRays";
	public String lightDistanceKey = "lightDistance";
	public String directionDegreeKey = "directionDegree";
	public String coneDegreeKey = "coneDegree";
	public String softnessLengthKey = "softnessLength";
	public String colorNameKey = "colorName";
	public String colorAlphaKey = "colorAlpha";
	public String pointLightValue = "PointLight";
	public String directionalLightValue = "DirectionalLight";
	/**
	 * The ctl group has no MaxNo key; ctlAmbientLightKey, further down, is its fifth member.
	 */
	public String ctlWithKey = "ctlWith";
	public String ctlNameKey = "ctlName";
	public String ctlTypeKey = "ctlType";
	public String ctlTimeKey = "ctlTime";
	public String isXrayKey = "isXray";
	public String isSoftKey = "isSoft";
	public String tileRegionKey = "tileRegion";
	public String tileRegionNameKey = "tileRegionName";
	/**
	 * The chain, bridge and segment keys hold their field names less Key;
	 * reactionForceLength2ResistanceKey keeps the digit 2 in its text.
	 */
	public String chainKey = "chain";
	public String bridgeKey = "bridge";
	public String segAddKey = "segAdd";
	public String segmentsKey = "segments";
	public String lengthFactorKey = "lengthFactor";
	public String breakableKey = "breakable";
	public String reactionForceLength2ResistanceKey = "reactionForceLength2Resistance";
	public String reactionTorqueResistanceKey = "reactionTorqueResistance";
	public String zoomWKey = "zoomW";
	public String zoomHKey = "zoomH";
	public String hwratioKey = "hwratio";
	/**
	 * The keys from dustEnableKey to dustMaxSpeedKey all start with dust, except stopRegionKey,
	 * which sits inside the run but has no prefix.
	 */
	public String dustEnableKey = "dustEnable";
	public String dustThresholdKey = "dustThreshold";
	public String dustMaxKey = "dustMax";
	public String dustSizeMinKey = "dustSizeMin";
	public String dustSizeMaxKey = "dustSizeMax";
	public String dustSizeFactorKey = "dustSizeFactor";
	public String dustRegionKey = "dustRegion";
	public String dustGravityKey = "dustGravity";
	public String dustIsSmokeKey = "dustIsSmoke";
	public String dustDampingKey = "dustDamping";
	public String dustLiveTimeKey = "dustLiveTime";
	public String stopRegionKey = "stopRegion";
	public String dustMaxAlphaKey = "dustMaxAlpha";
	public String dustTotalMaxKey = "dustTotalMax";
	public String dustMaxSpeedKey = "dustMaxSpeed";
	public String pointsFlipKey = "pointsFlip";
	public String jointPositionKey = "jointPosition";
	public String centerAKey = "centerA";
	public String centerBKey = "centerB";
	public String needReloadKey = "needReload";
	/**
	 * The water keys are not grouped in one place. waterLowerFactorKey, waterPeakNoKey, the up and
	 * down limits, and the waterSurface and waterWaveform keys all appear further down, so search
	 * for the word water.
	 */
	public String isWaterKey = "isWater";
	public String waterDragKey = "waterDrag";
	public String waterLinearDragKey = "waterLinearDrag";
	public String waterLiftKey = "waterLift";
	public String waterFixedKey = "waterFixed";
	public String maxWaterDragKey = "maxWaterDrag";
	public String maxWaterLiftKey = "maxWaterLift";
	public String maxWaterForceFactorKey = "maxWaterForceFactor";
	public String waterSurfacePointsKey = "waterSurfacePoints";
	public String imagesceneKey = "imagescene";
	public String waterLowerFactorKey = "waterLowerFactor";
	/**
	 * Colour keys come in Top and Bottom pairs in four forms: colorName, colorAlphaAt, colorAt
	 * and, further down, colorRGBAat. The capital A in At and the lower-case a in RGBAat are both
	 * part of the text.
	 */
	public String colorNameTopKey = "colorNameTop";
	public String colorNameBottomKey = "colorNameBottom";
	public String colorAlphaAtBottomKey = "colorAlphaAtBottom";
	public String colorAlphaAtTopKey = "colorAlphaAtTop";
	public String waterIgnorePointKey = "waterIgnorePoint";
	public String colorAtBottomKey = "colorAtBottom";
	public String colorAtTopKey = "colorAtTop";
	public String waterWaveKey = "waterWave";
	/**
	 * The par keys follow particleKey and each holds its field name less Key; for example,
	 * parScaleKey holds "parScale".
	 */
	public String particleKey = "particle";
	public String parFileKey = "parFile";
	public String parWaitKey = "parWait";
	public String parContinueKey = "parContinue";
	public String parAttachedKey = "parAttached";
	public String parAngleOffsetKey = "parAngleOffset";
	public String parScaleKey = "parScale";
	/**
	 * Besides With, Name, Type and Time, the ctp group has two endings of its own, MinVelocity and
	 * MaxScale, placed after the plain word in allKey.
	 */
	public String ctpWithKey = "ctpWith";
	public String ctpNameKey = "ctpName";
	public String ctpTypeKey = "ctpType";
	public String ctpTimeKey = "ctpTime";
	public String allKey = "all";
	public String ctpMinVelocityKey = "ctpMinVelocity";
	public String ctpMaxScaleKey = "ctpMaxScale";
	public String bodyAngleKey = "bodyAngle";
	public String waterPeakNoKey = "waterPeakNo";
	public String coinKey = "coin";
	public String isControlKey = "isControl";
	public String referenceKey = "reference";
	public String mapZoomKey = "mapZoom";
	/**
	 * The ctw group uses With and Name like the other ct groups, but Speed and Target instead of
	 * Type and Time.
	 */
	public String ctwSpeedKey = "ctwSpeed";
	public String ctwNameKey = "ctwName";
	public String ctwTargetKey = "ctwTarget";
	public String ctwWithKey = "ctwWith";
	public String moveSpeedKey = "moveSpeed";
	public String moveTargetKey = "moveTarget";
	public String waterUpLimitKey = "waterUpLimit";
	public String waterDownLimitKey = "waterDownLimit";
	public String destroyableKey = "destroyable";
	public String destroyVelocityKey = "destroyVelocity";
	public String destroyTimeKey = "destroyTime";
	/**
	 * The ctd group has no Name, Type or Time key. Its only other members are five Explode keys,
	 * two Particle keys and ctdLightKey further down.
	 */
	public String ctdWithKey = "ctdWith";
	public String ctdExplodeKey = "ctdExplode";
	public String ctdExplodeRaysKey = "ctdExplodeRays";
	public String ctdExplodePowerKey = "ctdExplodePower";
	public String ctdExplodeRangeKey = "ctdExplodeRange";
	public String ctdExplodeDensityKey = "ctdExplodeDensity";
	public String ctdParticleKey = "ctdParticle";
	public String ctdParticleScaleKey = "ctdParticleScale";
	/**
	 * The sound keys pair a name with a period: soundName with soundPeriod, soundExpName with
	 * soundExpPeriod, and soundDestroyName with soundDestroyPeriod.
	 */
	public String soundNameKey = "soundName";
	public String soundWithKey = "soundWith";
	public String soundExpNameKey = "soundExpName";
	public String soundDestroyNameKey = "soundDestroyName";
	public String soundMaxAtSpeedKey = "soundMaxAtSpeed";
	public String destroyAlphaKey = "destroyAlpha";
	public String collideIgnoredKey = "collideIgnored";
	public String soundPeriodKey = "soundPeriod";
	public String soundExpPeriodKey = "soundExpPeriod";
	public String soundDestroyPeriodKey = "soundDestroyPeriod";
	/**
	 * The ctb group lists Name, With, Time and Type in a different order from the others; field
	 * order has no effect on the text.
	 */
	public String ctbNameKey = "ctbName";
	public String ctbWithKey = "ctbWith";
	public String ctbTimeKey = "ctbTime";
	public String ctbTypeKey = "ctbType";
	public String ctdLightKey = "ctdLight";
	public String slowEffectFactorKey = "slowEffectFactor";
	public String ctlAmbientLightKey = "ctlAmbientLight";
	public String isStaticLightKey = "isStaticLight";
	public String waterSurfaceLowerKey = "waterSurfaceLower";
	public String waterSmoothFactorKey = "waterSmoothFactor";
	public String waterAlphaChangeRateKey = "waterAlphaChangeRate";
	public String waterForceActiveMaxKey = "waterForceActiveMax";
	public String waterWaveformFactorKey = "waterWaveformFactor";
	public String finishpositionKey = "finishposition";
	public String colorRGBAatBottomKey = "colorRGBAatBottom";
	public String colorRGBAatTopKey = "colorRGBAatTop";
	public String chainRealCreatedLengthKey = "chainRealCreatedLength";
	/**
	 * The six animateZoom keys combine X or Y with Max, Min and Time; for example,
	 * animateZoomYMinKey holds "animateZoomYMin".
	 */
	public String animateZoomXMaxKey = "animateZoomXMax";
	public String animateZoomXMinKey = "animateZoomXMin";
	public String animateZoomXTimeKey = "animateZoomXTime";
	public String animateZoomYMaxKey = "animateZoomYMax";
	public String animateZoomYMinKey = "animateZoomYMin";
	public String animateZoomYTimeKey = "animateZoomYTime";
	public String destroyFlySpeedKey = "destroyFlySpeed";
	public String allowFlipControlKey = "allowFlipControl";
	/**
	 * loopMapKey through allowCreateGroupKey hold their field names less Key.
	 */
	public String loopMapKey = "loopMap";
	public String noStageMaxKey = "noStageMax";
	public String isHumanCollideKey = "isHumanCollide";
	public String allowCreateGroupKey = "allowCreateGroup";
	/**
	 * Layer and object attributes, and the object type of the race checkpoints.
	 */
	public String visibleKey = "visible";
	public String opacityKey = "opacity";
	/**
	 * This field has neither the Key nor the Value suffix used elsewhere; its text equals its
	 * field name.
	 */
	public String checkPoint = "checkPoint";
}
