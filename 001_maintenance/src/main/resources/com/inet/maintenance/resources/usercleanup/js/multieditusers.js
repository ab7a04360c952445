/* Maintenance module: edit the batch-editable properties of several user accounts at once. */
var maintenanceMultiEditUsers = {

    /**
     * Opens the form in a container.
     * @param container the element for the form
     * @param request the chosen accounts: selectedUsers, editAll and the search criteria
     * @param done called with the result text after saving
     */
    open: function( container, request, done ) {
        var self = maintenanceMultiEditUsers;
        Promise.all( [ maintenance.loadHtml( "/multieditusers.html" ), maintenance.call( "multiedituser.editproperties" ) ] ).then( function( answers ) {
            container.innerHTML = answers[0];
            maintenance.translate( container );
            var groups = container.querySelector( "#multieditusers-groups" );
            ( answers[1].groups || [] ).forEach( function( group ) {
                var fieldset = maintenance.el( "fieldset", {}, [ maintenance.el( "legend", { textContent: group.groupName } ) ] );
                ( group.fields || [] ).forEach( function( field ) {
                    fieldset.appendChild( self.fieldRow( field ) );
                } );
                groups.appendChild( fieldset );
            } );
            if( !groups.children.length ) {
                groups.textContent = maintenance.msg( "multiedit.nofields" );
            }
            container.querySelector( "#multieditusers-cancel" ).onclick = function() {
                container.textContent = "";
            };
            container.querySelector( "#multieditusers-form" ).onsubmit = function( event ) {
                event.preventDefault();
                self.save( container, request, done );
            };
        } ).catch( done.bind( null ) );
    },

    /**
     * Creates the row of a field: a box to choose it and the input for its value.
     * @param field the field data
     */
    fieldRow: function( field ) {
        var el = maintenance.el;
        var value = field.fieldValue ? field.fieldValue.value : "";
        var flag = /check|bool/i.test( field.displayType || "" );
        var input = flag ? el( "input", { type: "checkbox", checked: value === "true" } )
                        : el( "input", { type: "text", value: value === null || value === undefined ? "" : value } );
        input.name = field.fieldKey;
        input.disabled = true;
        var use = el( "input", { type: "checkbox", className: "multiedit-use" } );
        use.onchange = function() {
            input.disabled = !use.checked;
        };
        return el( "div", { className: "multiedit-field" }, [ el( "label", {}, [ use, field.label || field.fieldKey ] ), input ] );
    },

    /**
     * Saves the chosen fields.
     * @param container the element with the form
     * @param request the chosen accounts
     * @param done called with the result text
     */
    save: function( container, request, done ) {
        var values = {};
        container.querySelectorAll( ".multiedit-field" ).forEach( function( row ) {
            var input = row.querySelector( "input[name]" );
            if( row.querySelector( ".multiedit-use" ).checked ) {
                values[input.name] = input.type === "checkbox" ? String( input.checked ) : input.value;
            }
        } );
        if( !Object.keys( values ).length ) {
            done( new Error( maintenance.msg( "multiedit.nothingchosen" ) ) );
            return;
        }
        var data = Object.assign( {}, request, { values: values } );
        delete data.count;
        maintenance.call( "multiedituser.saveproperties", data ).then( function( count ) {
            container.textContent = "";
            done( maintenance.msg( "multiedit.saved", count ) );
        } ).catch( done.bind( null ) );
    }
};
