/*
 * Takes a snapshot of a model element's load state for display: a status, a formatted progress
 * label, and the raw progress and total. The constructor checks ERROR before COMPLETE before
 * LOADING. For a loading element, updateProgress builds the label and switches the status to
 * QUEUED when progress is negative. equals and hashCode compare only progress, total and status,
 * so snapshots with different labels can be equal.
 */
package com.evbetia.player.model;

import com.evbetia.player.model.base.ModelElement;

import java.util.Locale;

public class ModelLoadInfo {

	int progress = 0;
	int total = -1;
	String label;
	String progressLabel;
	ModelLoadStatus status;
	ModelElement<?> element;

	/**
	 * @param element
	 */
	public ModelLoadInfo(ModelElement<?> element) {
		this.element = element;
		this.label = element.getDisplayName();
		if (element.hasError()) {
			this.status = ModelLoadStatus.ERROR;
			this.progressLabel = "Error";
		}
		else {
			if (element.isLoadComplete()) {
				this.status = ModelLoadStatus.COMPLETE;
				this.progressLabel = "Finished";
			}
			else {
				this.status = ModelLoadStatus.LOADING;
				updateProgress();
			}
		}
		// Raw progress and size are copied for every status, after the label is built.
		this.progress = element.getLoadProgress();
		this.total = element.getLoadSize();
	}

	private void updateProgress() {
		float loadProgress = element.getLoadProgress();
		if (loadProgress >= 0) {
			String loadUnit = "";
			int dataSize = element.getLoadSize();
			if (dataSize > 0) {
				loadUnit = "%";
				// With a known size the label is a percentage: 512 of 2048 gives 25.0%.
				loadProgress = loadProgress * 100f / dataSize;
			}
			else if (loadProgress > 1024){
				if (loadProgress > 1024 * 1024) {
					loadUnit = "Mb";
					loadProgress = loadProgress / 1024f / 1024f;
				}
				else {
					loadUnit = "Kb";
					loadProgress = loadProgress / 1024f;
				}
			}
			// String.format without a locale uses the default one, so the decimal separator can
			// vary.
			progressLabel = String.format("%.1f", loadProgress) + loadUnit;
		}
		else {
			progressLabel = "Queued";
			status = ModelLoadStatus.QUEUED;
		}
	}

	/**
	 * @return
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * @param label
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return
	 */
	public int getProgress() {
		return this.progress;
	}
	/**
	 * @return
	 */
	public int getTotal() {
		return this.total;
	}
	/**
	 * @return
	 */
	public String getProgressLabel() {
		return this.progressLabel;
	}
	/**
	 * @return
	 */
	public ModelLoadStatus getStatus() {
		return this.status;
	}
	/**
	 * @return
	 */
	public ModelElement<?> getElement() {
		return this.element;
	}

	public enum ModelLoadStatus { 
		ERROR, LOADING, QUEUED, COMPLETE;
		
		public String getLabel() {
			// Only the first letter stays upper case, so LOADING becomes Loading.
			return name().charAt(0) + name().substring(1).toLowerCase(Locale.getDefault());
		}
	}
	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass().equals(obj.getClass()) && this.progress == ((ModelLoadInfo)obj).progress && this.total == ((ModelLoadInfo)obj).total
				&& this.status.equals(((ModelLoadInfo)obj).status);
	}
	@Override
	public int hashCode() {
		return 31 * (31 * this.progress + this.total) + this.status.hashCode();
	}
	@Override
	public String toString() {
		return "ModelLoadInfo(label=" + getLabel() + " progress=" + getProgressLabel() + ")";
	}
}
