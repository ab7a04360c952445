/* Maintenance module: the login modification section (add, rename or delete the logins of a domain). */
var maintenanceLoginModification = {

    root: null,
    tasks: [],

    /**
     * Starts the section.
     * @param root the element that holds the page
     */
    init: function( root ) {
        var self = maintenanceLoginModification;
        self.root = root;
        var form = root.querySelector( "#loginmodification-form" );
        form.onsubmit = function( event ) {
            event.preventDefault();
            // the execution is asked for only after the preview of the same input has succeeded
            self.run( "maintenance_loginmodification_result", "loginmodification.page.previewed" ).then( function( previewed ) {
                if( previewed && confirm( maintenance.msg( "loginmodification.page.confirm" ) ) ) {
                    self.run( "maintenance_loginmodification_execute", "loginmodification.page.executed" );
                }
            } );
        };
        root.querySelector( "#loginmodification-preview" ).onclick = function() {
            self.run( "maintenance_loginmodification_result", "loginmodification.page.previewed" );
        };
        maintenance.call( "maintenance_loginmodification_init" ).then( function( data ) {
            self.tasks = data.taskDefinitions || [];
            var list = root.querySelector( "#loginmodification-tasks" );
            self.tasks.forEach( function( task, index ) {
                var radio = maintenance.el( "input", { type: "radio", name: "task", value: task.key, checked: index === 0 } );
                radio.onchange = self.taskChanged;
                list.appendChild( maintenance.el( "label", {}, [ radio, maintenance.el( "strong", { textContent: task.title } ),
                                                                 maintenance.el( "small", { textContent: task.description || "" } ) ] ) );
            } );
            var parameter = self.tasks.length ? self.tasks[0].parameter : null;
            if( parameter ) {
                root.querySelector( "#loginmodification-domain-label" ).textContent = maintenance.keyText( parameter.key );
                ( parameter.values || [] ).forEach( function( value ) {
                    form.elements.existingDomain.appendChild( maintenance.el( "option", { value: value.key, textContent: maintenance.keyText( value ) } ) );
                } );
            }
            self.taskChanged();
        } ).catch( self.message );
    },

    /** Forgets the page when another section opens. */
    leave: function() {
        maintenanceLoginModification.root = null;
    },

    /**
     * Shows a message or an Error.
     * @param message the text or Error
     */
    message: function( message ) {
        if( maintenanceLoginModification.root ) {
            maintenance.show( maintenanceLoginModification.root.querySelector( "#loginmodification-message" ), message );
        }
    },

    /** Returns the key of the chosen task. */
    taskKey: function() {
        var checked = maintenanceLoginModification.root.querySelector( "input[name=task]:checked" );
        return checked ? checked.value : null;
    },

    /** Shows the new domain field only for the tasks that need it (all but delete). */
    taskChanged: function() {
        var self = maintenanceLoginModification;
        var key = self.taskKey() || "";
        self.root.querySelector( "#loginmodification-newdomain" ).hidden = /deletelogin$/.test( key );
        self.root.querySelector( "#loginmodification-result" ).hidden = true;
    },

    /**
     * Calls the preview or the execution of the chosen task and shows its result lines.
     * @param method the service method
     * @param titleKey the message key of the result title
     * @return a promise with true when the call succeeded, false when its error is shown
     */
    run: function( method, titleKey ) {
        var self = maintenanceLoginModification;
        var form = self.root.querySelector( "#loginmodification-form" );
        var params = { existingDomain: form.elements.existingDomain.value };
        if( !self.root.querySelector( "#loginmodification-newdomain" ).hidden ) {
            params.newDomain = form.elements.newDomain.value.trim();
        }
        self.message( "" );
        return maintenance.call( method, { key: self.taskKey(), params: params } ).then( function( data ) {
            var result = self.root.querySelector( "#loginmodification-result" );
            var list = result.querySelector( "ul" );
            list.textContent = "";
            ( data.result || [] ).forEach( function( line ) {
                list.appendChild( maintenance.el( "li", { textContent: line } ) );
            } );
            self.root.querySelector( "#loginmodification-result-title" ).textContent = maintenance.msg( titleKey );
            result.hidden = false;
            self.updateDomains( data.modifiedEntrys || [] );
            return true;
        } ).catch( function( e ) {
            self.message( e );
            return false;
        } );
    },

    /**
     * Updates the domain list after an execution: an empty text removes the domain.
     * @param entries the changed domains
     */
    updateDomains: function( entries ) {
        var select = maintenanceLoginModification.root.querySelector( "#loginmodification-form" ).elements.existingDomain;
        entries.forEach( function( entry ) {
            var text = maintenance.keyText( entry );
            var option = Array.prototype.filter.call( select.options, function( o ) {
                return o.value === entry.key;
            } )[0];
            if( option && !text ) {
                select.removeChild( option );
            } else if( option ) {
                option.textContent = text;
            } else if( text ) {
                select.appendChild( maintenance.el( "option", { value: entry.key, textContent: text } ) );
            }
        } );
    }
};
maintenance.register( "loginmodification", maintenanceLoginModification );
