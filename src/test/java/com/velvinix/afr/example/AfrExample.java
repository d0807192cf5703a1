/*
 * Command-line entry point. Spring Boot starts the context, which includes the auto-configured
 * AfrApi, passes that bean to the constructor Lombok generates for the final field, and then calls
 * run with the program arguments. The first argument selects the job and the rest fill the request
 * in order, for example create-person, then group, person id and picture path.
 */
package com.velvinix.afr.example;

import com.google.gson.Gson;
import com.velvinix.afr.core.AfrApi;
import com.velvinix.afr.core.exception.AfrException;
import com.velvinix.afr.core.model.req.DetectReq;
import com.velvinix.afr.core.model.req.GroupCreateReq;
import com.velvinix.afr.core.model.req.GroupDeleteReq;
import com.velvinix.afr.core.model.req.PersonCreateReq;
import com.velvinix.afr.core.model.req.PersonDeleteReq;
import com.velvinix.afr.core.model.req.PersonUpdateReq;
import com.velvinix.afr.core.model.req.SearchReq;

import lombok.RequiredArgsConstructor;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例: runs the one job its arguments name through the AfrApi bean of the auto-configuration and
 * prints the response as JSON, "ok", or the simple name of the AfrException thrown.
 */
@SpringBootApplication
@RequiredArgsConstructor
public class AfrExample implements CommandLineRunner {

    private final AfrApi afrApi;

    public static void main(String[] args) {
        SpringApplication.run(AfrExample.class, args);
    }

    @Override
    public void run(String... args) {
        try {
            // args[1] onward are read according to the job, so each job needs its own number of
            // arguments; delete-person, for example, takes group and id.
            Object resp = switch (args[0]) {
                case "detect" -> afrApi.detect(DetectReq.builder().filePath(args[1]).build());
                case "search" -> afrApi.search(SearchReq.builder().groupName(args[1]).filePath(args[2]).build());
                // Jobs that change data return nothing, so they yield the fixed text printed in
                // place of a response.
                case "create-group" -> {
                    afrApi.createGroup(GroupCreateReq.builder().name(args[1]).build());
                    yield "ok";
                }
                case "delete-group" -> {
                    afrApi.deleteGroup(GroupDeleteReq.builder().name(args[1]).build());
                    yield "ok";
                }
                case "create-person" -> {
                    afrApi.createPerson(PersonCreateReq.builder().groupName(args[1]).id(args[2]).filePath(args[3]).build());
                    yield "ok";
                }
                case "update-person" -> {
                    afrApi.updatePerson(PersonUpdateReq.builder().groupName(args[1]).id(args[2]).filePath(args[3]).build());
                    yield "ok";
                }
                case "delete-person" -> {
                    afrApi.deletePerson(PersonDeleteReq.builder().groupName(args[1]).id(args[2]).build());
                    yield "ok";
                }
                // This exception is not an AfrException, so it is not caught below; Spring Boot
                // then fails the startup.
                default -> throw new IllegalArgumentException("unknown job: " + args[0]);
            };
            // Strings come only from the "ok" branches and are printed as they are; detect and
            // search responses are serialised by Gson.
            System.out.println(resp instanceof String ? resp : new Gson().toJson(resp));
        } catch (AfrException e) {
            // Only AfrException is caught; any other error, such as too few arguments, escapes run
            // and stops the application.
            System.out.println(e.getClass().getSimpleName());
        }
    }

}
