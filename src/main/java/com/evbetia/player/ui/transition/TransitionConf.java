/*
 * Immutable transition settings (type, duration and a skip-video-ready flag), built through a
 * mutable Builder. Fields left unset fall back to defaults only at build time, and from() copies
 * an existing configuration into a new builder so that single fields can be overridden.
 */
package com.evbetia.player.ui.transition;

/**
 * Transition Configuration container
 */
public class TransitionConf {
	
	/**
	 * Default Transition configuration
	 */
	public static final TransitionConf DEFAULT = TransitionConf.builder().build();
	
	public final TransitionType defaultType;
	
	public final long duration;
	
	public final boolean isSkipVideoReady;
	
	private TransitionConf(final TransitionType type, final long duration, boolean isSkipVideoReady) {
		this.defaultType = type;
		this.duration = duration;
		this.isSkipVideoReady = isSkipVideoReady;
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Returns a builder initialized from this configuration
	 */
	public Builder from() {
		return new Builder().from(this);
	}

	public static class Builder {
		
		TransitionType transitionType;
		Long duration;
		Boolean isSkipVideoReady;
		
		public TransitionConf build() {
			// Null builder fields are replaced here: the type becomes TransitionType.DEFAULT, the
			// duration -1 and the flag false. DEFAULT therefore carries exactly these values.
			return new TransitionConf(
					transitionType != null ? transitionType : TransitionType.DEFAULT, 
					duration != null ? duration : -1, 
					isSkipVideoReady != null ? isSkipVideoReady : false);
		}
		
		public Builder from(TransitionConf configData) {
			// A null source leaves the builder unchanged, so build() then yields the defaults.
			if (configData != null) {
				this.duration = configData.duration;
				this.transitionType = configData.defaultType;
				this.isSkipVideoReady = configData.isSkipVideoReady;
			}
			return this;
		}

		public TransitionType getTransitionType() {
			return transitionType;
		}

		public Builder setTransitionType(TransitionType transitionType) {
			this.transitionType = transitionType;
			return this;
		}

		public Long getDuration() {
			return duration;
		}

		/**
		 * Passing null clears a duration set earlier, which restores the -1 default at build().
		 */
		public Builder setDuration(Long duration) {
			this.duration = duration;
			return this;
		}
		
		public Boolean getIsSkipVideoReady() {
			return isSkipVideoReady;
		}
		
		public Builder setIsSkipVideoReady(Boolean isSkipVideoReady) {
			this.isSkipVideoReady = isSkipVideoReady;
			return this;
		}
	
	}
	
}
