/*
 * Provides the Workbench point manager for Onyxx device points. It shows each control point's
 * proxy-ext address, poll frequency, conversion, point type, output text and facets. It also runs
 * point discovery through the device extension and turns each discovered entry into a configured
 * point. Model supplies the columns and the list of creatable types, Learn maps a discovered
 * entry's I/O type to candidate types and pre-fills new rows, Controller starts discovery, and
 * State carries the last discovery results across navigation. OnyxxMgrTypeInfo pairs a point type,
 * a proxy-ext type, a conversion and a point-type enum, and builds the point with facets and, for
 * voltage and resistive inputs, a linear calibration extension.
 */
package com.callavo.onyxxDriver.ui;

import com.callavo.onyxxDriver.BOnyxxNetwork;
import com.callavo.onyxxDriver.conv.BThermistorType3Conversion;
import com.callavo.onyxxDriver.enums.BIoTypeEnum;
import com.callavo.onyxxDriver.enums.BPointTypeEnum;
import com.callavo.onyxxDriver.learn.BOnyxxPointEntry;
import com.callavo.onyxxDriver.point.BLinearCalibrationExt;
import com.callavo.onyxxDriver.point.BOnyxxBooleanInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxBooleanOutputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxCounterInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxCurrentInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxPointDeviceExt;
import com.callavo.onyxxDriver.point.BOnyxxProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxResistiveInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxVoltageInputProxyExt;
import com.callavo.onyxxDriver.point.BOnyxxVoltageOutputProxyExt;

import java.util.ArrayList;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.data.BIDataValue;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BOnyxxDriverPointManager extends BPointManager {

    public static final Type TYPE = Sys.loadType(BOnyxxDriverPointManager.class);
    /**
     * Supplies display text from lexicon keys such as "type.OnyxxVoltageInputProxyExtPoint",
     * "default.<tag>Name" and "pointManager.out".
     */
    static Lexicon lex = Lexicon.make(BOnyxxDriverPointManager.class);
    /**
     * Icons chosen by Learn.getIcon from a discovered entry's I/O type.
     */
    static BImage floatIcon = BImage.make("module://icons/x16/statusNumeric.png");
    static BImage booleanIcon = BImage.make("module://icons/x16/statusBoolean.png");
    static BImage mixIcon = BImage.make("module://icons/x16/statusMixed.png");
    /**
     * Built once in initColumns. colAddress and colPointType are also used as cell keys in
     * Learn.toRow, so they must be the same instances held in cols.
     */
    MgrColumn colName;
    MgrColumn colType;
    MgrColumn colAddress;
    MgrColumn colPollFrequency;
    MgrColumn colConversion;
    MgrColumn colFacets;
    MgrColumn colPointType;
    MgrColumn colString;
    /**
     * Display order of the database table; colFacets is placed last even though it is created
     * before colPointType.
     */
    MgrColumn[] cols;
    /**
     * Device extension of the viewed point folder, resolved in init and used by doDiscover to
     * submit the discovery job.
     */
    private BOnyxxPointDeviceExt deviceExt;
    /**
     * Entries from the most recent finished discovery, copied into State so they can be shown
     * again after navigating back.
     */
    private BOnyxxPointEntry[] lastLearn;

    public Type getType() {
        return TYPE;
    }

    /**
     * Resolves deviceExt from the folder being viewed. If the folder lookup throws
     * IllegalStateException, deviceExt keeps its constructor value of null.
     */
    protected void init() {
        super.init();

        try {
            BIPointFolder parent = (BIPointFolder) getCurrentValue();
            deviceExt = (BOnyxxPointDeviceExt) parent.getDeviceExt();
            // Registers for events on the device extension only when the viewed value is a
            // different folder, not the device extension itself.
            if (getCurrentValue() != deviceExt) {
                registerForComponentEvents(deviceExt);
            }
        } catch (IllegalStateException e) {
            // ignore
        }

    }

    protected MgrModel makeModel() {
        return new Model();
    }

    protected MgrController makeController() {
        return new Controller();
    }

    protected MgrLearn makeLearn() {
        return new Learn();
    }

    protected MgrState makeState() {
        return new State();
    }

    /**
     * Called when a discovery job completes: the job's BOnyxxPointEntry children become the learn
     * rows. Each entry's slots are loaded before the rows are handed to the learn pane, and the
     * array is cached in lastLearn for State.
     */
    private final void updateDiscoveryRows(BComponent learns) {
        BOnyxxPointEntry[] rows = (BOnyxxPointEntry[]) learns.getChildren(BOnyxxPointEntry.class);
        this.lastLearn = rows;

        for (int i = 0; i < rows.length; ++i) {
            rows[i].loadSlots();
        }

        getLearn().updateRoots(rows);
    }


    /**
     * Creates every column and clears deviceExt and lastLearn. It runs from the constructor, so
     * the Model can return cols as soon as it is built.
     */
    private final void initColumns() {
        colName = new MgrColumn.Name();
        colType = new MgrColumn.Type(1);
        // Address, poll frequency, conversion and point type are read through the point's proxyExt
        // slot, so every row must carry a BOnyxxProxyExt.
        colAddress = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BOnyxxProxyExt.portAddress}, 1);
        colPollFrequency = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BOnyxxProxyExt.pollFrequency}, 1);
        colConversion = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BOnyxxProxyExt.conversion}, 1);
        colFacets = new MgrColumn.Prop(BControlPoint.facets, 1);
        colPointType = new MgrColumn.PropPath(new Property[]{BControlPoint.proxyExt, BOnyxxProxyExt.pointType}, 5);
        // Shows the point's string form under the lexicon heading "pointManager.out".
        colString = new MgrColumn.ToString(lex.getText("pointManager.out"), 0);
        cols = new MgrColumn[]{colName, colType, colAddress, colPollFrequency, colConversion, colPointType, colString, colFacets};
        deviceExt = null;
        lastLearn = null;
    }

    public BOnyxxDriverPointManager() {
        initColumns();
    }

    class Controller extends PointController {

        /**
         * Exposes the standard point-manager commands; the order here is the order in which they
         * appear.
         */
        public MgrController.IMgrCommand[] makeCommands() {
            return new MgrController.IMgrCommand[]{
                    super.newCommand, super.newFolder, super.allDescendants,
                    super.edit, super.learnMode, super.discover, super.add, super.match
            };
        }

        /**
         * No command has a drop-down submenu.
         */
        public MgrController.IMgrCommand[] getDropDownCommands(MgrController.IMgrCommand command) {
            return null;
        }

        /**
         * Lets the superclass handle discovery first, then submits the discovery job on the device
         * extension and hands it to the learn pane. When the job finishes, Learn.jobComplete fills
         * the rows.
         */
        public CommandArtifact doDiscover(Context context) throws Exception {
            super.doDiscover(context);
            getLearn().setJob(deviceExt.submitDiscoveryJob());
            return null;
        }

        Controller() {
            super(BOnyxxDriverPointManager.this);
        }
    }

    class Learn extends MgrLearn {

        /**
         * Discovered entries are listed by I/O point type and address only.
         */
        protected MgrColumn[] makeColumns() {
            return new MgrColumn[]{
                    new MgrColumn.Prop(BOnyxxPointEntry.pointType, 0),
                    new MgrColumn.Prop(BOnyxxPointEntry.address, 0)
            };
        }

        /**
         * The finished job itself is the component whose children are the discovered entries.
         */
        public void jobComplete(BJob job) {
            super.jobComplete(job);
            updateDiscoveryRows(job);
        }

        /**
         * A universal input can become a numeric or a boolean point, so it gets the mixed icon.
         * Analog outputs get the numeric icon, and boolean outputs and any other type get the
         * boolean icon.
         */
        public BImage getIcon(Object obj) {
            BOnyxxPointEntry discoveredPoint = (BOnyxxPointEntry) obj;

            if (discoveredPoint.getPointType() == BIoTypeEnum.universalInput) return mixIcon;
            if (discoveredPoint.getPointType() == BIoTypeEnum.analogOutput) return floatIcon;
            return booleanIcon;

        }

        /**
         * Offers the point kinds that fit a discovered entry. A universal input yields eight
         * choices, an analog output one numeric writable, and a boolean output one boolean
         * writable. Any other I/O type is logged and yields an empty array, so no point can be
         * added from it.
         */
        public MgrTypeInfo[] toTypes(Object obj) {
            ArrayList typeList = new ArrayList();

            BOnyxxPointEntry discoveredPoint = (BOnyxxPointEntry) obj;

            //check for UI inputs
            if (discoveredPoint.getPointType() == BIoTypeEnum.universalInput) {
                typeList.add(new OnyxxMgrTypeInfo(BOnyxxVoltageInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.voltageInput, "type.OnyxxVoltageInputProxyExtPoint"));
                typeList.add(new OnyxxMgrTypeInfo(BOnyxxResistiveInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.resistiveInput, "type.OnyxxResistiveInputProxyExtPoint"));

                // Thermistor uses the same resistive-input proxy ext as plain resistive input;
                // only the Type 3 thermistor conversion tells the two apart.
                typeList.add(new OnyxxMgrTypeInfo(BOnyxxResistiveInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), BThermistorType3Conversion.DEFAULT, BPointTypeEnum.resistiveInput, "type.OnyxxThermistorInputProxyExtPoint"));

                typeList.add(new OnyxxMgrTypeInfo(BOnyxxCurrentInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.currentInput, "type.OnyxxCurrentInputProxyExtPoint"));

                typeList.add(new OnyxxMgrTypeInfo(BOnyxxCounterInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.resistivePulseInput, "type.OnyxxCounterInputProxyExtPoint"));

                // The three boolean inputs share one proxy-ext type and differ only in the
                // point-type enum stored on the ext.
                typeList.add(new OnyxxMgrTypeInfo(BOnyxxBooleanInputProxyExt.TYPE.getTypeInfo(), BBooleanPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.booleanResistiveInput, "type.OnyxxBooleanInputResistiveProxyExtPoint"));

                typeList.add(new OnyxxMgrTypeInfo(BOnyxxBooleanInputProxyExt.TYPE.getTypeInfo(), BBooleanPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.booleanVoltageInput, "type.OnyxxBooleanInputVoltageProxyExtPoint"));

                typeList.add(new OnyxxMgrTypeInfo(BOnyxxBooleanInputProxyExt.TYPE.getTypeInfo(), BBooleanPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.booleanCurrentInput, "type.OnyxxBooleanInputCurrentProxyExtPoint"));

            }

            //analog outputs
            else if (discoveredPoint.getPointType() == BIoTypeEnum.analogOutput) {

                typeList.add(new OnyxxMgrTypeInfo(BOnyxxVoltageOutputProxyExt.TYPE.getTypeInfo(), BNumericWritable.TYPE.getTypeInfo(), null, BPointTypeEnum.voltageOutput, "type.OnyxxVoltageOutputProxyExtWritable"));

            } else if (discoveredPoint.getPointType() == BIoTypeEnum.booleanOutput) {

                typeList.add(new OnyxxMgrTypeInfo(BOnyxxBooleanOutputProxyExt.TYPE.getTypeInfo(), BBooleanWritable.TYPE.getTypeInfo(), null, BPointTypeEnum.booleanOutput, "type.OnyxxBooleanOutputProxyExtWritable"));

            } else {
                BOnyxxNetwork.LOG.error("did not find a valid point type: " + discoveredPoint.getPointType());
                return new MgrTypeInfo[0];
            }


            return (MgrTypeInfo[]) typeList.toArray(new MgrTypeInfo[typeList.size()]);
        }

        /**
         * The row target was built by OnyxxMgrTypeInfo.newInstance, so its proxy ext already
         * carries the chosen point-type enum, which is copied into the colPointType cell. The
         * discovered address is boxed as a BInteger for colAddress, and the default name comes
         * from the lexicon key "default.<tag>Name" built from the entry's I/O type tag.
         */
        public void toRow(Object obj, MgrEditRow row) {
            BOnyxxPointEntry disc = (BOnyxxPointEntry) obj;
            BControlPoint pnt = (BControlPoint) row.getTarget();
            BOnyxxProxyExt ext = (BOnyxxProxyExt) pnt.getProxyExt();
            row.setDefaultName(lex.getText("default." + disc.getPointType().getTag() + "Name"));
            row.setCell(colAddress, BInteger.make(disc.getAddress()));
            row.setCell(colPointType, ext.getPointType());

        }

        /**
         * Any exception, such as a failed cast, is treated as no match, so the entry is not marked
         * as already existing.
         */
        public boolean isExisting(Object obj, BComponent component) {
            try {
                BOnyxxPointEntry disc = (BOnyxxPointEntry) obj;
                return disc.is(component);
            } catch (Throwable t) {
                return false;
            }
        }

        Learn() {
            super(BOnyxxDriverPointManager.this);
        }
    }

    class Model extends PointModel {

        /**
         * Shares the manager's column array, so the table and the column lookups in toRow use the
         * same instances.
         */
        protected MgrColumn[] makeColumns() {
            return cols;
        }

        /**
         * Assumes every type reaching here came from this manager's own lists, which contain only
         * OnyxxMgrTypeInfo.
         */
        public BComponent newInstance(MgrTypeInfo type) {
            return ((OnyxxMgrTypeInfo) type).newInstance();
        }

        /**
         * Rebuilds type info from an existing point; the point's proxy ext must be a
         * BOnyxxProxyExt or the constructor's cast fails.
         */
        public MgrTypeInfo toType(BComponent comp) {
            return new OnyxxMgrTypeInfo(comp);
        }


        /**
         * Offers all ten point kinds, the union of what Learn.toTypes can return, so a point can
         * be created without discovery.
         */
        public MgrTypeInfo[] getNewTypes() {
            ArrayList typeList = new ArrayList();

            typeList.add(new OnyxxMgrTypeInfo(BOnyxxVoltageInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.voltageInput, "type.OnyxxVoltageInputProxyExtPoint"));
            typeList.add(new OnyxxMgrTypeInfo(BOnyxxResistiveInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.resistiveInput, "type.OnyxxResistiveInputProxyExtPoint"));

            typeList.add(new OnyxxMgrTypeInfo(BOnyxxResistiveInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), BThermistorType3Conversion.DEFAULT, BPointTypeEnum.resistiveInput, "type.OnyxxThermistorInputProxyExtPoint"));

            typeList.add(new OnyxxMgrTypeInfo(BOnyxxCurrentInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.currentInput, "type.OnyxxCurrentInputProxyExtPoint"));

            typeList.add(new OnyxxMgrTypeInfo(BOnyxxCounterInputProxyExt.TYPE.getTypeInfo(), BNumericPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.resistivePulseInput, "type.OnyxxCounterInputProxyExtPoint"));


            typeList.add(new OnyxxMgrTypeInfo(BOnyxxBooleanInputProxyExt.TYPE.getTypeInfo(), BBooleanPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.booleanResistiveInput, "type.OnyxxBooleanInputResistiveProxyExtPoint"));

            typeList.add(new OnyxxMgrTypeInfo(BOnyxxBooleanInputProxyExt.TYPE.getTypeInfo(), BBooleanPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.booleanVoltageInput, "type.OnyxxBooleanInputVoltageProxyExtPoint"));

            typeList.add(new OnyxxMgrTypeInfo(BOnyxxBooleanInputProxyExt.TYPE.getTypeInfo(), BBooleanPoint.TYPE.getTypeInfo(), null, BPointTypeEnum.booleanCurrentInput, "type.OnyxxBooleanInputCurrentProxyExtPoint"));


            typeList.add(new OnyxxMgrTypeInfo(BOnyxxVoltageOutputProxyExt.TYPE.getTypeInfo(), BNumericWritable.TYPE.getTypeInfo(), null, BPointTypeEnum.voltageOutput, "type.OnyxxVoltageOutputProxyExtWritable"));


            typeList.add(new OnyxxMgrTypeInfo(BOnyxxBooleanOutputProxyExt.TYPE.getTypeInfo(), BBooleanWritable.TYPE.getTypeInfo(), null, BPointTypeEnum.booleanOutput, "type.OnyxxBooleanOutputProxyExtWritable"));

            return (MgrTypeInfo[]) typeList.toArray(new MgrTypeInfo[typeList.size()]);
        }

        Model() {
            super(BOnyxxDriverPointManager.this);
        }
    }

    /**
     * Holds discovery results while the user navigates away. restoreForOrd reloads the learn pane
     * only when a discovery was saved, so the user need not run discovery again.
     */
    static class State extends MgrState {


        BOnyxxPointEntry[] lastLearn = null;

        protected void saveForOrd(BAbstractManager abstractManager) {
            super.saveForOrd(abstractManager);
            lastLearn = ((BOnyxxDriverPointManager) abstractManager).lastLearn;
        }

        protected void restoreForOrd(BAbstractManager abstractManager) {
            super.restoreForOrd(abstractManager);
            BOnyxxDriverPointManager mgr = (BOnyxxDriverPointManager) abstractManager;
            if (lastLearn != null) {
                mgr.lastLearn = lastLearn;
                mgr.getLearn().updateRoots(lastLearn);
            }

        }

    }

    /**
     * Describes one creatable point kind and builds it; it is also rebuilt from existing points
     * for display names and matching.
     */
    class OnyxxMgrTypeInfo extends MgrTypeInfo {
        public String getDisplayName() {
            return displayName;
        }

        public TypeInfo getPointTypeInfo() {
            return pntType;
        }

        public TypeInfo getExtTypeInfo() {
            return extType;
        }

        public BProxyConversion getConverter() {
            return converter;
        }

        /**
         * No icon is returned for any type.
         */
        public BImage getIcon() {
            return null;
        }

        /**
         * Builds the point, attaches a new proxy ext carrying the conversion and point-type enum,
         * and sets facets. Voltage inputs get a calibration in volts, thermistors in celsius,
         * other resistive inputs in ohms, and the remaining ext types get none.
         */
        public BComponent newInstance() {
            BControlPoint point = (BControlPoint) pntType.getInstance();
            BOnyxxProxyExt ext = (BOnyxxProxyExt) extType.getInstance();
            ext.setConversion(converter);
            ext.setPointType(typeEnum);
            point.setProxyExt(ext);

            // Precision 2 replaces any precision in the point's default facets, while its other
            // facets are kept.
            BFacets f = BFacets.make(point.getFacets(), "precision", BInteger.make(2));
            if (converter instanceof BThermistorType3Conversion) {
                // A thermistor conversion reports temperature, so units are fixed to celsius
                // instead of taken from the ext.
                f = BFacets.make(f, "units", BUnit.getUnit("celsius"));
            } else {
                // Other kinds take units from the ext's device facets; if none are present, the
                // facets carry no units key.
                BIDataValue units = (BIDataValue) ext.getDeviceFacets().get("units");
                if (units != null) {
                    f = BFacets.make(f, "units", units);
                }
            }
            point.setFacets(f);
            if (ext instanceof BOnyxxVoltageInputProxyExt) {
                BLinearCalibrationExt linExt = new BLinearCalibrationExt(BUnit.getUnit("volt"));
                // Added at slot name "linearCalibration" with no flags; the resistive branch below
                // uses the same name.
                point.add("linearCalibration", linExt, 0);
            }

            if (ext instanceof BOnyxxResistiveInputProxyExt) {
                if (converter instanceof BThermistorType3Conversion) {
                    BLinearCalibrationExt linExt = new BLinearCalibrationExt(BUnit.getUnit("celsius"));
                    point.add("linearCalibration", linExt, 0);
                } else {
                    BLinearCalibrationExt linExt = new BLinearCalibrationExt(BUnit.getUnit("ohm"));
                    point.add("linearCalibration", linExt, 0);
                }
            }
            return point;
        }


        /**
         * Only the point type is compared, not the ext type or conversion. A numeric point can
         * therefore match any of the five numeric input kinds, and since BNumericWritable extends
         * BNumericPoint, a numeric writable matches them too.
         */
        public boolean isMatchable(BComponent c) {
            if (!c.getType().is(getPointTypeInfo())) return false;
            return true;


        }


        /**
         * langName is a lexicon key, not the display text. A null converter is replaced with
         * BDefaultProxyConversion.DEFAULT, so newInstance never sets a null conversion.
         */
        OnyxxMgrTypeInfo(TypeInfo extType, TypeInfo pntType, BProxyConversion converter, BPointTypeEnum pointTypeEnum, String langName) {
            this.extType = extType;
            this.pntType = pntType;
            this.converter = converter;
            this.typeEnum = pointTypeEnum;
            displayName = lex.getText(langName);
            if (this.converter == null) {
                this.converter = BDefaultProxyConversion.DEFAULT;
            }
        }

        /**
         * Derives everything from an existing point and its proxy ext. The display name follows a
         * key rule: a thermistor conversion gives the thermistor key, a writable point gives
         * "type.<extTypeName>Writable", and others give "type.<extTypeName>Point". For example, a
         * voltage-input ext on a numeric point gives "type.OnyxxVoltageInputProxyExtPoint".
         */
        OnyxxMgrTypeInfo(BComponent pnt) {
            BOnyxxProxyExt ext = (BOnyxxProxyExt) ((BControlPoint) pnt).getProxyExt();
            pntType = pnt.getType().getTypeInfo();
            extType = ext.getType().getTypeInfo();
            converter = ext.getConversion();
            typeEnum = ext.getPointType();

            if (converter instanceof BThermistorType3Conversion) {
                displayName = lex.getText("type.OnyxxThermistorInputProxyExtPoint");

            } else if (pntType.is(BIWritablePoint.TYPE)) {
                displayName = lex.getText("type." + extType.getTypeName() + "Writable");
            } else {
                // Boolean inputs yield "type.OnyxxBooleanInputProxyExtPoint" whatever their
                // point-type enum, unlike the three separate keys used when they are offered for
                // creation.
                displayName = lex.getText("type." + extType.getTypeName() + "Point");
            }

        }

        /**
         * Proxy-ext type to instantiate; paired with pntType for the host point.
         */
        private TypeInfo extType;
        private TypeInfo pntType;
        private String displayName;
        /**
         * Never null once constructed from arguments; when rebuilt from a point it is whatever the
         * ext holds.
         */
        private BProxyConversion converter;
        /**
         * Written onto the new ext by newInstance; it is what separates kinds that share one ext
         * type.
         */
        private BPointTypeEnum typeEnum;


    }
}
