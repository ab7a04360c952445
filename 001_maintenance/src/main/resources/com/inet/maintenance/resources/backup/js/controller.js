/* Maintenance module: the backup and restore section. */
var maintenanceBackup = {

    root: null,
    settings: null,
    timer: null,
    editId: null,
    restoreJob: null,

    /**
     * Starts the section.
     * @param root the element that holds the page
     */
    init: function( root ) {
        var self = maintenanceBackup;
        self.root = root;
        self.find( "backup-location-change" ).onclick = self.changeLocation;
        self.find( "backup-definition-new" ).onclick = function() {
            self.editDefinition( null );
        };
        self.find( "backup-definition-cancel" ).onclick = function() {
            self.find( "backup-definition-form" ).hidden = true;
        };
        self.find( "backup-definition-form" ).onsubmit = self.saveDefinition;
        self.find( "backup-restore-cancel" ).onclick = function() {
            self.find( "backup-restore-form" ).hidden = true;
        };
        self.find( "backup-restore-form" ).onsubmit = self.startRestore;
        self.find( "backup-restore-download" ).onclick = function() {
            location.href = maintenance.link( "maintenance_backup_download", { jobid: self.restoreJob.jobid,
                                              tasks: JSON.stringify( self.checkedTasks( self.find( "backup-restore-tasks" ) ) ) } );
        };
        self.find( "backup-upload-form" ).onsubmit = self.upload;
        self.find( "backup-external-form" ).onsubmit = self.importExternal;
        self.find( "backup-restore-resume" ).onclick = function() {
            self.action( "maintenance_backup_resumerestore", { id: self.settings.restoreStatus.restoreId }, "backup.restore.resumed" );
        };
        self.find( "backup-restore-dismiss" ).onclick = function() {
            self.action( "maintenance_backup_dismissrestore", { id: self.settings.restoreStatus.restoreId } );
        };
        self.find( "backup-restore-restart" ).onclick = function() {
            maintenance.call( "maintenance_restartserver" ).then( function() {
                self.message( maintenance.msg( "maintenance.restarting" ) );
            } ).catch( self.message );
        };
        self.refresh();
    },

    /** Stops the polling when another section opens. */
    leave: function() {
        clearTimeout( maintenanceBackup.timer );
        maintenanceBackup.root = null;
    },

    /**
     * Returns an element of the page by id.
     * @param id the id
     */
    find: function( id ) {
        return maintenanceBackup.root.querySelector( "#" + id );
    },

    /**
     * Shows a message or an Error above the page.
     * @param message the text or Error
     */
    message: function( message ) {
        maintenance.show( maintenanceBackup.find( "backup-message" ), message );
    },

    /**
     * Calls a method, shows the message key on success and reloads the page data.
     * @param method the method name
     * @param data the input data
     * @param okKey the message key shown on success, optional
     */
    action: function( method, data, okKey ) {
        var self = maintenanceBackup;
        return maintenance.call( method, data ).then( function() {
            self.message( okKey ? maintenance.msg( okKey ) : "" );
            self.refresh();
        } ).catch( self.message );
    },

    /** Reads settings, definitions and backups, shows them and polls while something runs. */
    refresh: function() {
        var self = maintenanceBackup;
        clearTimeout( self.timer );
        Promise.all( [ maintenance.call( "maintenance_backup_getsettings" ),
                       maintenance.call( "maintenance_backup_getdefinitions" ),
                       maintenance.call( "maintenance_backup_getbackupjobs" ) ] ).then( function( answers ) {
            if( !self.root ) {
                return;
            }
            if( self.find( "backup-message" ).textContent === maintenance.msg( "maintenance.restarting" ) ) {
                self.message( "" );
            }
            self.settings = answers[0];
            self.showSettings( answers[0] );
            self.showDefinitions( answers[1].definitions || [] );
            var jobs = answers[2].jobs || [];
            self.showJobs( jobs );
            var busy = jobs.some( function( job ) {
                var rs = job.runningStatus || {};
                return rs.waiting || rs.running;
            } );
            var restore = answers[0].restoreStatus;
            if( busy || self.restoreRunning() ) {
                self.timer = setTimeout( self.refresh, 2000 );
            }
        } ).catch( function( e ) {
            // a request that gets no answer while a restore runs: the server restarts, so try again later
            if( e instanceof TypeError && self.root && self.restoreRunning() ) {
                self.message( maintenance.msg( "maintenance.restarting" ) );
                self.timer = setTimeout( self.refresh, 3000 );
            } else {
                self.message( e );
            }
        } );
    },

    /** Returns whether the last known restore state is prepared or running. */
    restoreRunning: function() {
        var restore = maintenanceBackup.settings && maintenanceBackup.settings.restoreStatus;
        return !!restore && ( restore.status === "CREATED" || restore.status === "RUNNING" );
    },

    /**
     * Returns the title of a task key.
     * @param key the task key
     */
    taskTitle: function( key ) {
        var task = ( maintenanceBackup.settings.tasks || [] ).filter( function( t ) {
            return t.key === key;
        } )[0];
        return task ? task.title : key;
    },

    /**
     * Shows the location, the disk figures and the restore state.
     * @param s the answer of maintenance_backup_getsettings
     */
    showSettings: function( s ) {
        var self = maintenanceBackup;
        var el = maintenance.el;
        self.find( "backup-location" ).textContent = s.location
                        || maintenance.msg( "backup.location.notset", s.defaultLocation );
        self.find( "backup-space" ).textContent = s.location ? maintenance.msg( "backup.location.space",
                        maintenance.formatSize( s.freeSpace ), maintenance.formatSize( s.backupSpace ),
                        maintenance.formatSize( s.systemSpace ) ) : "";
        if( s.error ) {
            self.message( new Error( s.error ) );
        }
        var additional = self.find( "backup-additional" );
        additional.textContent = "";
        ( s.additionalInformation || [] ).forEach( function( info ) {
            additional.appendChild( el( "li", { textContent: info } ) );
        } );

        var restore = s.restoreStatus;
        self.find( "backup-restore-panel" ).hidden = !restore;
        if( !restore ) {
            return;
        }
        var terminal = restore.status === "COMPLETED" || restore.status === "ABANDONED";
        var lines = [ maintenance.msg( "backup.restore.state", maintenance.msg( "backup.restore.status." + restore.status ),
                                       restore.phase || "", maintenance.formatDate( restore.updatedAt ) ) ];
        if( restore.pauseReason ) {
            lines.push( maintenance.msg( "backup.restore.pausereason", restore.pauseReason ) );
        }
        if( restore.terminalReason ) {
            lines.push( maintenance.msg( "backup.restore.terminalreason", restore.terminalReason ) );
        }
        if( restore.expectedRestart ) {
            lines.push( maintenance.msg( "backup.restore.expectedrestart" ) );
        }
        var status = self.find( "backup-restore-status" );
        status.textContent = "";
        lines.forEach( function( line ) {
            status.appendChild( el( "div", { textContent: line } ) );
        } );
        var warnings = self.find( "backup-restore-warnings" );
        warnings.textContent = "";
        var errors = ( s.restoreJob && s.restoreJob.runningStatus && s.restoreJob.runningStatus.taskErrors ) || {};
        Object.keys( errors ).forEach( function( key ) {
            if( errors[key] !== restore.pauseReason ) {
                warnings.appendChild( el( "li", { className: "maintenance-error", textContent: self.taskTitle( key ) + ": " + errors[key] } ) );
            }
        } );
        ( restore.warnings || [] ).forEach( function( warning ) {
            warnings.appendChild( el( "li", { textContent: warning } ) );
        } );
        self.find( "backup-restore-resume" ).hidden = restore.status !== "PAUSED";
        // a paused restore can be dismissed as well: the server abandons it first
        self.find( "backup-restore-dismiss" ).hidden = !terminal && restore.status !== "PAUSED";
        self.find( "backup-restore-restart" ).hidden = !( maintenance.initData && maintenance.initData.isRestartPossible );
    },

    /** Asks for a new backup location and sets it. */
    changeLocation: function() {
        var self = maintenanceBackup;
        maintenanceFileChooser.open( { title: maintenance.msg( "backup.location.change" ),
                                       path: self.settings.location || self.settings.defaultLocation } ).then( function( path ) {
            if( path !== null ) {
                self.action( "maintenance_backup_changelocation", { path: path }, "backup.location.changed" );
            }
        } );
    },

    /**
     * Shows the backup definitions.
     * @param definitions the definitions
     */
    showDefinitions: function( definitions ) {
        var self = maintenanceBackup;
        var el = maintenance.el;
        var body = self.find( "backup-definitions" );
        body.textContent = "";
        definitions.forEach( function( def ) {
            var tasks = def.allTasks === true ? maintenance.msg( "backup.definitions.alltasks" )
                            : ( def.items || [] ).map( self.taskTitle ).join( ", " );
            body.appendChild( el( "tr", {}, [
                el( "td", { textContent: def.name || "" } ),
                el( "td", { textContent: tasks } ),
                el( "td", { textContent: String( def.numberOfVersions ) } ),
                el( "td", { className: "maintenance-actions" }, [
                    el( "button", { type: "button", textContent: maintenance.msg( "backup.definitions.run" ), onclick: function() {
                        self.action( "maintenance_backup_execute", { id: def.id }, "backup.definitions.started" );
                    } } ),
                    el( "button", { type: "button", textContent: maintenance.msg( "maintenance.edit" ), onclick: function() {
                        self.editDefinition( def );
                    } } ),
                    el( "button", { type: "button", textContent: maintenance.msg( "maintenance.delete" ), onclick: function() {
                        if( confirm( maintenance.msg( "backup.definitions.deleteconfirm", def.name ) ) ) {
                            self.action( "maintenance_backup_deletedefinition", { id: def.id } );
                        }
                    } } )
                ] )
            ] ) );
        } );
        if( !definitions.length ) {
            body.appendChild( el( "tr", {}, [ el( "td", { colSpan: 4, textContent: maintenance.msg( "backup.definitions.none" ) } ) ] ) );
        }
    },

    /**
     * Opens the form for a new or an existing definition.
     * @param def the definition, null for a new one
     */
    editDefinition: function( def ) {
        var self = maintenanceBackup;
        var form = self.find( "backup-definition-form" );
        self.editId = def ? def.id : null;
        form.elements.name.value = def ? def.name : "";
        form.elements.allTasks.checked = !def || def.allTasks === true;
        form.elements.numberOfVersions.value = def ? def.numberOfVersions : 10;
        var list = self.find( "backup-definition-tasks" );
        list.textContent = "";
        ( self.settings.tasks || [] ).forEach( function( task ) {
            list.appendChild( self.taskCheckbox( task.key, task.title, task.description,
                                                 !def || ( def.items || [] ).indexOf( task.key ) >= 0, false ) );
        } );
        form.hidden = false;
    },

    /**
     * Creates a checkbox for a task with its icon.
     * @param key the task key
     * @param title the title
     * @param hint the text shown as tooltip and below
     * @param checked whether it is checked
     * @param disabled whether it is disabled
     */
    taskCheckbox: function( key, title, hint, checked, disabled ) {
        var el = maintenance.el;
        return el( "label", { title: hint || "" }, [
            el( "input", { type: "checkbox", value: key, checked: checked, disabled: disabled } ),
            el( "img", { className: "maintenance-taskicon", alt: "", src: maintenance.link( "getBackupTaskIcon", { key: key } ) } ),
            title,
            hint ? el( "small", { textContent: hint } ) : null
        ] );
    },

    /**
     * Returns the keys of the checked task boxes in a list.
     * @param list the element with the checkboxes
     */
    checkedTasks: function( list ) {
        return Array.prototype.map.call( list.querySelectorAll( "input:checked" ), function( box ) {
            return box.value;
        } );
    },

    /**
     * Saves the definition of the form.
     * @param event the submit event
     */
    saveDefinition: function( event ) {
        var self = maintenanceBackup;
        event.preventDefault();
        var form = self.find( "backup-definition-form" );
        var def = {
            id: self.editId,
            name: form.elements.name.value.trim(),
            items: self.checkedTasks( self.find( "backup-definition-tasks" ) ),
            numberOfVersions: parseInt( form.elements.numberOfVersions.value, 10 ) || 10,
            allTasks: form.elements.allTasks.checked
        };
        maintenance.call( "maintenance_backup_savedefinition", def ).then( function() {
            form.hidden = true;
            self.message( maintenance.msg( "backup.definitions.saved" ) );
            self.refresh();
        } ).catch( self.message );
    },

    /**
     * Returns the status text of a backup.
     * @param job the backup job
     */
    jobStatus: function( job ) {
        var rs = job.runningStatus || {};
        if( rs.waiting ) {
            return maintenance.msg( "backup.jobs.waiting" );
        }
        if( rs.running ) {
            var progress = rs.taskProgress || {};
            var keys = job.taskKeys || [];
            var sum = keys.reduce( function( total, key ) {
                return total + ( progress[key] || 0 );
            }, 0 );
            return maintenance.msg( "backup.jobs.running", keys.length ? Math.round( sum / keys.length ) : 0 );
        }
        if( rs.taskErrors && Object.keys( rs.taskErrors ).length ) {
            return maintenance.msg( "backup.jobs.failed" );
        }
        return maintenance.msg( rs.finished ? "backup.jobs.finished" : "backup.jobs.unfinished" );
    },

    /**
     * Shows the backups.
     * @param jobs the backup jobs
     */
    showJobs: function( jobs ) {
        var self = maintenanceBackup;
        var el = maintenance.el;
        var body = self.find( "backup-jobs" );
        body.textContent = "";
        jobs.forEach( function( job ) {
            var rs = job.runningStatus || {};
            var info = job.contentInformation || {};
            var status = el( "td", {}, [ el( "div", { textContent: self.jobStatus( job ) } ) ] );
            var errors = rs.taskErrors || {};
            Object.keys( errors ).forEach( function( key ) {
                var title = key === "null" ? "" : self.taskTitle( key ) + ": ";
                status.appendChild( el( "div", { className: "maintenance-error", textContent: title + errors[key] } ) );
            } );
            var details = info.taskDetails || {};
            Object.keys( details ).forEach( function( key ) {
                status.appendChild( el( "small", { textContent: self.taskTitle( key ) + ": " + [].concat( details[key] ).join( ", " ) } ) );
            } );
            if( job.versionMatched === false ) {
                status.appendChild( el( "div", { className: "maintenance-error", textContent: maintenance.msg( "backup.jobs.versionmismatch" ) } ) );
            }
            var actions = el( "td", { className: "maintenance-actions" } );
            if( rs.waiting || rs.running ) {
                actions.appendChild( el( "button", { type: "button", textContent: maintenance.msg( "maintenance.cancel" ), onclick: function() {
                    self.action( "maintenance_backup_cancelbackupjobs", { id: job.jobid } );
                } } ) );
            } else {
                actions.appendChild( el( "a", { className: "maintenance-button", textContent: maintenance.msg( "backup.jobs.download" ),
                                                href: maintenance.link( "maintenance_backup_download", { jobid: job.jobid } ) } ) );
                actions.appendChild( el( "button", { type: "button", textContent: maintenance.msg( "backup.jobs.restore" ), onclick: function() {
                    self.openRestore( job );
                } } ) );
                actions.appendChild( el( "button", { type: "button", textContent: maintenance.msg( "maintenance.delete" ), onclick: function() {
                    if( confirm( maintenance.msg( "backup.jobs.deleteconfirm", job.name ) ) ) {
                        self.action( "maintenance_backup_deletebackupjobs", { id: job.jobid } );
                    }
                } } ) );
            }
            body.appendChild( el( "tr", {}, [
                el( "td", {}, [ job.name || "", el( "small", { textContent: job.appNameAndVersion || "" } ) ] ),
                el( "td", { textContent: maintenance.formatDate( job.created ) } ),
                status,
                el( "td", { textContent: info.size ? maintenance.formatSize( info.size ) : "" } ),
                actions
            ] ) );
        } );
        if( !jobs.length ) {
            body.appendChild( el( "tr", {}, [ el( "td", { colSpan: 5, textContent: maintenance.msg( "backup.jobs.none" ) } ) ] ) );
        }
    },

    /**
     * Opens the restore form for a stored backup.
     * @param job the backup job
     */
    openRestore: function( job ) {
        var self = maintenanceBackup;
        var form = self.find( "backup-restore-form" );
        self.restoreJob = job;
        form.reset();
        self.find( "backup-restore-form-title" ).textContent = maintenance.msg( "backup.restore.formtitle", job.name,
                                                                                 maintenance.formatDate( job.created ) );
        var entries = job.taskManifest && job.taskManifest.tasks && job.taskManifest.tasks.length ? job.taskManifest.tasks
                        : ( job.taskKeys || [] ).map( function( key ) {
                            return { taskKey: key };
                        } );
        var list = self.find( "backup-restore-tasks" );
        list.textContent = "";
        entries.forEach( function( entry ) {
            var failed = entry.completionStatus === "FAILED";
            var task = ( self.settings.tasks || [] ).filter( function( t ) {
                return t.key === entry.taskKey;
            } )[0];
            var hint = failed ? maintenance.msg( "backup.restore.taskfailed" ) : task && task.restoreWarningDescription;
            list.appendChild( self.taskCheckbox( entry.taskKey, entry.title || self.taskTitle( entry.taskKey ), hint, !failed, failed ) );
        } );
        form.hidden = false;
        form.scrollIntoView();
    },

    /**
     * Starts the restore of the form.
     * @param event the submit event
     */
    startRestore: function( event ) {
        var self = maintenanceBackup;
        event.preventDefault();
        var form = self.find( "backup-restore-form" );
        if( !confirm( maintenance.msg( "backup.restore.confirm" ) ) ) {
            return;
        }
        var request = {
            id: self.restoreJob.jobid,
            tasks: self.checkedTasks( self.find( "backup-restore-tasks" ) ),
            withoutSafetyBackup: form.elements.withoutSafetyBackup.checked,
            confirmSafetyBackupFailure: form.elements.confirmSafetyBackupFailure.checked,
            confirmLowStorage: form.elements.confirmLowStorage.checked,
            confirmDegradedStaging: form.elements.confirmDegradedStaging.checked,
            confirmationReason: form.elements.confirmationReason.value.trim() || null
        };
        maintenance.call( "maintenance_backup_restorejobdata", request ).then( function() {
            form.hidden = true;
            self.message( maintenance.msg( "backup.restore.started" ) );
            self.refresh();
        } ).catch( self.message );
    },

    /**
     * Uploads a backup zip.
     * @param event the submit event
     */
    upload: function( event ) {
        var self = maintenanceBackup;
        event.preventDefault();
        var form = event.target;
        maintenance.upload( "maintenance_backup_uploadjob", new FormData( form ) ).then( function() {
            form.reset();
            self.message( maintenance.msg( "backup.upload.done" ) );
            self.refresh();
        } ).catch( self.message );
    },

    /**
     * Imports a backup from a server path or URL.
     * @param event the submit event
     */
    importExternal: function( event ) {
        var self = maintenanceBackup;
        event.preventDefault();
        var form = event.target;
        maintenance.call( "maintenance_backup_uploadexternaljob", { backupLocation: form.elements.backupLocation.value.trim() } ).then( function() {
            form.reset();
            self.message( maintenance.msg( "backup.upload.done" ) );
            self.refresh();
        } ).catch( self.message );
    }
};
maintenance.register( "backup", maintenanceBackup );
