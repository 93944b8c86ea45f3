package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.base.ModelElement;

/**
 * Update data stuct provided to client listeners
 * 
 */
public class ModelUpdateInfo<Model extends ModelElement<?>> extends ModelData {

	/** sent on load complete */
	public static final int LOAD_COMPLETE = 0x101;
	/** sent for additional information notice */
	public static final int NOTIFICATION = 0x1000;
	/**
	 * Any type with bit 0x1000 is info, so LOAD_WARNING (0x1001) and LOAD_PROGRESS (0x1002) count
	 * as info too.
	 */
	public static final int INFO_MASK = NOTIFICATION;
	/** 
	 * latest model elemets update: for playlist, channel for example only one should be used among content, format updates:
	 * it is up to client listener to decide what was applied for a model  */
	public static final int UPDATE_MASK = 0x100;
	/** sent for content updates */
	public static final int UPDATE_CONTENT = UPDATE_MASK | 0x2;
	/** sent for format updates */
	public static final int UPDATE_FORMAT = UPDATE_MASK | 0x4;
	/** sent on init  to complete update cycle */
	public static final int INIT = UPDATE_MASK | 0x8;
	/** load warning notice */
	public static final int LOAD_WARNING = 0x1001;
	/** load progress notice */
	public static final int LOAD_PROGRESS = 0x1002;
	/**
	 * The error bit lies above all other bits, so hasError is true only for the ERROR_MASK types.
	 */
	public static final int ERROR_MASK = 0x10000;
	/** sent for all models on failed load */
	public static final int LOAD_ERROR = ERROR_MASK | 0x1;
	/** sent for all models on failed update */
	public static final int UPDATE_ERROR = ERROR_MASK | 0x2;
	
	/** max of known update types */
	public static final int UPDATE_TYPE_LAST = UPDATE_ERROR; 
	
	private Model source;
	/** type of update */
	private int updateType;
	/** holder for details */
	private Object data;
	
	/**
	 * @return
	 */
	public int getUpdateType() {
		return this.updateType;
	}
	/**
	 * @param updateType
	 */
	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}
	/**
	 * @return the source
	 */
	public Model getSource() {
		return this.source;
	}
	/**
	 * @return the source
	 */
	public ModelElement<?> getRawSource() {
		// Same object as getSource, typed as the base element for callers without the generic
		// type.
		return this.source;
	}
	/**
	 * @param source the source to set
	 */
	public void setSource(Model source) {
		this.source = source;
	}
	/**
	 * @param source
	 * @param updateType
	 */
	public ModelUpdateInfo(int updateType, Model source) {
		this.source = source;
		this.updateType = updateType;
	}
	/**
	 * @param data
	 * @param source
	 * @param updateType
	 */
	public ModelUpdateInfo(int updateType, Model source, Object data) {
		this.source = source;
		this.updateType = updateType;
		this.data = data;
	}
	/**
	 * @return
	 */
	public boolean hasUpdate() {
		// Also true for LOAD_COMPLETE (0x101) and INIT (0x108), since both contain the 0x100 bit.
		return (getUpdateType() & UPDATE_MASK) != 0;
	}
	/**
	 * @return
	 */
	public boolean hasError() {
		return (getUpdateType() & ERROR_MASK) != 0;
	}
	/**
	 * @return
	 */
	public boolean hasInfo() {
		return (getUpdateType() & INFO_MASK) != 0;
	}
	/**
	 * @param updateType
	 * @return
	 */
	public boolean hasUpdateType(int updateType) {
		// Every bit of the argument must be set, e.g. UPDATE_CONTENT (0x102) does not match
		// LOAD_COMPLETE (0x101). LOAD_WARNING does match NOTIFICATION, so toString lists both.
		return (this.updateType & updateType) == updateType;
	}
	/**
	 * @return the data
	 */
	public Object getData() {
		return this.data;
	}
	@Override
	public String toString() {
		String updateType = "";
		if (hasUpdateType(INIT)) updateType += "INIT";
		if (hasUpdateType(LOAD_COMPLETE)) updateType += "LOAD_COMPLETE ";
		if (hasUpdateType(UPDATE_CONTENT)) updateType += "UPDATE_CONTENT ";
		if (hasUpdateType(UPDATE_FORMAT)) updateType += "UPDATE_FORMAT ";
		if (hasUpdateType(NOTIFICATION)) updateType += "NOTIFICATION ";
		if (hasUpdateType(LOAD_WARNING)) updateType += "LOAD_WARNING ";
		if (hasUpdateType(LOAD_PROGRESS)) updateType += "LOAD_PROGRESS ";
		if (hasUpdateType(LOAD_ERROR)) updateType += "LOAD_ERROR ";
		updateType += "(" + this.updateType + ")";
		return "ModelUpdateInfo(source=" + (getSource() != null ? getSource().getClass().getSimpleName() : "none") 
				+ ", type=" + updateType + ", hasUpdate=" + hasUpdate() + ", hasErr=" + hasError() + ", hasInfo=" + hasInfo() + ")";
	}
	/**
	 * @return
	 */
	public String toTraceString() {
		// Uses the superclass text, not the toString override above.
		return super.toString();
	}
}
